package solleza;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the detector as a caller does, on the Robolectric device, and prints every finding and
 * the result. Run it with: mvn -q test -Dtest=RootDetectorExample
 */
@RunWith(RobolectricTestRunner.class)
public class RootDetectorExample {

    @Test
    public void run() throws Exception {
        // Sends Robolectric's log to standard output, so every finding is printed.
        ShadowLog.stream = System.out;
        // Without a directory list the run stores no result, and result.obvious below would throw
        // NullPointerException.
        DeviceEnv.searchPath("/system/bin", "/system/xbin");

        RootDetector detector = new RootDetector(new Settings(true), new Logger(), new Config(null));
        detector.runCheck(RuntimeEnvironment.getApplication());

        CheckResult result = detector.getResult();
        System.out.println("obvious: " + result.obvious + ", strong: " + result.strong
            + ", stealth: " + result.stealth);
    }
}
