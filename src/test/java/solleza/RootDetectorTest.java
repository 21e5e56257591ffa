/*
 * Tests the root detector on a Robolectric device. Each test plants device state (installed
 * packages, usage stats, running processes, system properties, files, Build tags, or the
 * search-path variable through DeviceEnv). It then calls one check directly and asserts its
 * boolean. Findings are read back through logged(), which keeps the detector's error-level or
 * warning-level entries in order, so an assertion on the list covers every finding the test's
 * calls made at that level. Helpers build fake packages and register shadowed services under the
 * names the detector looks up.
 */
package solleza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

/**
 * Robolectric runs each test on a simulated Android device in this JVM, so the package manager,
 * system services, system properties and Build tags used below are shadow objects that the tests
 * fill in.
 */
@RunWith(RobolectricTestRunner.class)
public class RootDetectorTest {

    /**
     * Logged in place of a package or process name when Settings.revealNames is false; tests that
     * build detector(false) expect it where a name would otherwise appear.
     */
    private static final String PLACEHOLDER = StringDecoder.unpack(StringDecoder.parse("6728F30F"));
    /**
     * Prefix that checkProperty and checkDebugProps put before a short name: overriding
     * PROPERTY_PREFIX + "p" is what makes checkProperty("p", "10") true.
     */
    private static final String PROPERTY_PREFIX = StringDecoder.decode("743FF21AF47CB103");

    /**
     * A fresh folder for each test; the APKs, the program and the empty search-path directory are
     * created in it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private PackageManager pm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pm = app.getPackageManager();
    }

    /**
     * Config(null) leaves the mode unset, so the mode-gated check is skipped in every detector
     * built here.
     */
    private static RootDetector detector(boolean revealNames) {
        return new RootDetector(new Settings(revealNames), new Logger(), new Config(null));
    }

    /** The values of the findings logged at this level, in order. */
    private static List<String> logged(int level) {
        List<String> values = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Logger.TAG)) {
            if (item.type == level) {
                // Logger writes "key: value", so cutting after the first ": " leaves the value; a
                // key that itself held ": " would leave part of the key in.
                values.add(item.msg.substring(item.msg.indexOf(": ") + 2));
            }
        }
        return values;
    }

    /**
     * Sets the package name on both PackageInfo and its ApplicationInfo; sourceDir is the APK path
     * that getSourceDirs returns, and it is null where a test needs no file.
     */
    private static PackageInfo packageInfo(String name, String sourceDir) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.sourceDir = sourceDir;
        return info;
    }

    private void registerService(String hiddenName, Object service) {
        // Registers the service under the decoded name on the base context's shadow, so the
        // detector's lookup by that name returns this instance.
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        context.setSystemService(StringDecoder.decode(hiddenName), service);
    }

    private void used(String... packages) {
        UsageStatsManager usageStats = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // Each package gets one daily entry, first used a minute ago (now - 60000 ms) and last
        // used now.
        long now = System.currentTimeMillis();
        for (String pkg : packages) {
            shadowOf(usageStats).addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(now - 60000).setLastTimeStamp(now).build());
        }
        registerService("6629E70DE360B54230EA", usageStats);
    }

    private void running(String... names) {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procs = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        for (String name : names) {
            ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo();
            proc.processName = name;
            procs.add(proc);
        }
        // Replaces the shadow's process list, so only these names are seen as running.
        shadowOf(am).setProcesses(procs);
        registerService("7239F203F07AB55A", am);
    }

    @Test
    public void runCheckSortsFindingsIntoGroups() throws Exception {
        // An empty temporary directory as the search path, so checkPathForSu finds nothing and
        // runCheck finishes with a stored result.
        DeviceEnv.searchPath(tmp.getRoot().getPath());
        RootDetector detector = detector(true);
        detector.runCheck(app);
        assertTrue(detector.getResult().strong);
        assertTrue(detector.getResult().stealth);

        // Setting this property alone turns strong false while stealth stays true, so its finding
        // counts in the strong group; the second run on the same detector replaces the stored
        // result.
        ShadowSystemProperties.override(
            PROPERTY_PREFIX + StringDecoder.decode("633FF419EF60B50D29F8997943163F72896C97"), StringDecoder.decode("22"));
        detector.runCheck(app);
        assertFalse(detector.getResult().strong);
        assertTrue(detector.getResult().stealth);
    }

    @Test
    public void runCheckWithoutSearchPathThrowsNothingAndStoresNoResult() throws Exception {
        // With the variable removed, the run fails inside runSafely: the exception is logged,
        // nothing reaches the test, and the result stays null.
        DeviceEnv.searchPath();
        RootDetector detector = detector(true);
        detector.runCheck(app);
        assertNull(detector.getResult());
    }

    @Test
    public void installedPackagesReportRootAndWarnExtraOrLogThePlaceholder() {
        shadowOf(pm).installPackage(packageInfo(Markers.rootPackages[1], null));
        shadowOf(pm).installPackage(packageInfo(Markers.extraPackages[1], null));
        // Across these three calls the root package is reported once by name and once as the
        // placeholder, and the extra package is warned once.
        assertTrue(detector(true).checkPackages(pm, false));
        assertTrue(detector(true).checkPackages(pm, true));
        assertTrue(detector(false).checkPackages(pm, false));
        assertEquals(List.of(Markers.rootPackages[1], PLACEHOLDER), logged(Log.ERROR));
        assertEquals(List.of(Markers.extraPackages[1]), logged(Log.WARN));
    }

    @Test
    public void usageProcessesAndPropertiesMatchRootMarkersLenientAndExtraMarkersStrict() {
        // Each name contains a marker without equalling it: "x." comes before a root package and
        // ":y" after an extra one.
        String root = "x." + Markers.rootPackages[0];
        String extra = Markers.extraPackages[0] + ":y";
        used(root, extra);
        running(root, extra);
        // The first of the three properties is absent and skipped.
        String prop = StringDecoder.unpack(StringDecoder.parse("6329A647C7"));
        ShadowSystemProperties.override(prop, root + " " + extra);
        RootDetector detector = detector(true);
        // Over both modes, root names are reported and extra names are warned, each once. Usage
        // and process findings log the name; the property finding logs the property name, the
        // separator and the marker.
        for (boolean strict : new boolean[] {false, true}) {
            assertTrue(detector.checkUsageStats(app, strict));
            assertTrue(detector.checkRunningProcesses(app, strict));
            assertTrue(detector.checkSystemProperties(strict));
        }
        String separator = StringDecoder.decode("33");
        assertEquals(List.of(root, root, prop + separator + Markers.rootPackages[0]), logged(Log.ERROR));
        assertEquals(List.of(extra, extra, prop + separator + Markers.extraPackages[0]), logged(Log.WARN));
    }

    @Test
    public void onlyLenientModeMatchesTheFixedMarker() {
        // A name that holds the fixed marker only inside it, which only lenient mode matches.
        String su = "x." + StringDecoder.unpack(StringDecoder.parse("7E3BE103F578"));
        used(su);
        running(su);
        ShadowSystemProperties.override(StringDecoder.decode("6329"), su);
        RootDetector detector = detector(false);
        assertFalse(detector.checkUsageStats(app, true));
        assertFalse(detector.checkRunningProcesses(app, true));
        assertFalse(detector.checkSystemProperties(true));
        assertTrue(detector.checkUsageStats(app, false));
        assertTrue(detector.checkRunningProcesses(app, false));
        assertTrue(detector.checkSystemProperties(false));
        // Usage and process findings show the placeholder, but the property finding logs the
        // property's own name even with names hidden.
        assertEquals(List.of(PLACEHOLDER, PLACEHOLDER, StringDecoder.decode("6329")), logged(Log.ERROR));
    }

    @Test
    public void propertyChecksNeedTheExactValue() {
        RootDetector detector = detector(true);
        ShadowSystemProperties.override(PROPERTY_PREFIX + "p", "10");
        // "10" does not match "1", and an unset property matches nothing.
        assertFalse(detector.checkProperty("p", "1"));
        assertFalse(detector.checkProperty("absent", "1"));
        assertTrue(detector.checkProperty("p", "10"));

        assertFalse(detector.checkDebugProps());
        ShadowSystemProperties.override(PROPERTY_PREFIX + StringDecoder.decode("7A34EF1EA860B7406AF49F77590E7A45906E81"),
            StringDecoder.decode("602EE91AF676A5"));
        assertTrue(detector.checkDebugProps());

        assertFalse(detector.checkRootProperty());
        // The value, padded with a space and a newline, still matches.
        ShadowSystemProperties.override(StringDecoder.decode("743FF21AF47CB10336F6D074551F647D87699076B7"), " 22\n");
        assertTrue(detector.checkRootProperty());
    }

    @Test
    public void suLookupStartsTheProgramAndQueriesLookupCommands() throws Exception {
        File program = tmp.newFile("program");
        // An executable shell script, so the program start in checkSuPackage succeeds; for the
        // absent path the start throws and the check gives false.
        Files.writeString(program.toPath(), "#!/bin/sh\n");
        assertTrue(program.setExecutable(true));
        RootDetector detector = detector(true);
        assertTrue(detector.checkSuPackage(program.getPath()));
        assertFalse(detector.checkSuPackage(new File(tmp.getRoot(), "absent").getPath()));

        // The lookup command, the separator and the suffix together form the property name; its
        // value makes checkSuFiles("s") true, while "t" has no such property.
        ShadowSystemProperties.override(Markers.lookupCommands[1] + StringDecoder.decode("33") + "s", "/x/s");
        assertTrue(detector.checkSuFiles("s"));
        assertFalse(detector.checkSuFiles("t"));
    }

    @Test
    public void searchPathFindsThePlantedFileAndTheMissingFileIsReported() throws Exception {
        // Relative, so that no temporary name holds the list's separator.
        File dir = new File("target/search-path/bin");
        // Return values are ignored because the directory and file may remain from an earlier run
        // under target.
        dir.mkdirs();
        new File(dir, StringDecoder.decode("602F")).createNewFile();
        // The empty directory comes first, so the search passes it and logs the second directory,
        // where the file stands.
        DeviceEnv.searchPath("target/search-path/empty", dir.getPath());
        RootDetector detector = detector(true);
        assertTrue(detector.checkPathForSu());
        assertTrue(detector.checkMissingFile());
        assertEquals(List.of(dir.getPath(), StringDecoder.decode("3C3FF209A960A44031EB976449527E6E816B9768A63BFDE7E038")),
            logged(Log.ERROR));
    }

    @Test
    public void nativeCheckLooksForApksOfInstalledRootPackages() throws Exception {
        File apk = tmp.newFile("base.apk");
        shadowOf(pm).installPackage(packageInfo(Markers.rootPackages[2], apk.getPath()));
        RootDetector detector = detector(true);
        // A name that is not installed is skipped rather than giving an entry, so the array holds
        // one path.
        assertArrayEquals(new String[] {apk.getPath()},
            detector.getSourceDirs(app, new String[] {"not.installed", Markers.rootPackages[2]}));
        assertTrue(detector.checkNativeLibraries(app));
        // Deleting the APK turns the check false, so the check rests on the file existing, not
        // only on the package being installed.
        assertTrue(apk.delete());
        assertFalse(detector.checkNativeLibraries(app));
    }

    @Test
    public void buildTagsWithTheMarkerAreReported() {
        // Null tags must give false without failing.
        ShadowBuild.setTags(null);
        assertFalse(detector(true).checkBuildTags());
        // The marker stands after a comma, and the whole tags string is what gets logged.
        String tags = "dev," + StringDecoder.decode("673FF51EAB78A45A37");
        ShadowBuild.setTags(tags);
        assertTrue(detector(true).checkBuildTags());
        assertEquals(List.of(tags), logged(Log.ERROR));
    }

    /**
     * Each entry goes through StringDecoder.decode before it is put in a package's requested
     * permissions.
     */
    private static final String[] ROOT_APP_PERMISSIONS = {
        "7234E218E97AA50D34FC8C7D590E62738F66DC539C1C96CFC70D19",
        "7234E218E97AA50D34FC8C7D590E62738F66DC5C9D1A96DADB0718159D683D1D410CCF29C3",
        "7234E218E97AA50D34FC8C7D590E62738F66DC4F810D8CDFC007001E8D65271B",
        "7234E218E97AA50D34FC8C7D590E62738F66DC4B870D81C4D609011786672F1B581BC12FD5",
        "7234E218E97AA50D34FC8C7D590E62738F66DC5B910B96CEDA17031E8D60210A5805D53EC74784",
        "7234E218E97AA50D34FC8C7D590E62738F66DC529B0C96C2C61E0809957637074413C82EC94492",
        "7234E218E97AA50D34FC8C7D590E62738F66DC4F810D8CDBC0060A1E8B673C115D0E",
        "7234E218E97AA50D34FC8C7D590E62738F66DC4F820C92C9CC171D1A9A7C2F1F5609D93DCF47896C11CDA14563384345A14BA6539D06",
        "7234E218E97AA50D34FC8C7D590E62738F66DC48971986D8DA1C121297643A195F16D93AC7508A6203DCAD"
    };

    private static <T extends ComponentInfo> T component(T info, String pkg, String name) {
        info.packageName = pkg;
        // The component name is pkg + "." + name; for example "a.hidden" and "A" give
        // "a.hidden.A".
        info.name = pkg + "." + name;
        return info;
    }

    /** Installs a package of the hidden root app's shape and runs the check. */
    private boolean rootAppFound(String pkg, long apkBytes, int flags, int permissions) throws Exception {
        // newFile throws when the file already exists, so each call needs its own package name;
        // setLength makes the APK exactly apkBytes long.
        File apk = tmp.newFile(pkg + ".apk");
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            file.setLength(apkBytes);
        }
        PackageInfo info = packageInfo(pkg, apk.getPath());
        info.applicationInfo.flags = flags;
        info.activities = new ActivityInfo[] {component(new ActivityInfo(), pkg, "A"), component(new ActivityInfo(), pkg, "B")};
        info.services = new ServiceInfo[] {component(new ServiceInfo(), pkg, "S"), component(new ServiceInfo(), pkg, "T")};
        info.receivers = new ActivityInfo[] {component(new ActivityInfo(), pkg, "R")};
        info.providers = new ProviderInfo[] {component(new ProviderInfo(), pkg, "P")};
        // All of the listed permissions, or the first ones and others in place of the rest.
        info.requestedPermissions = new String[ROOT_APP_PERMISSIONS.length];
        for (int i = 0; i < ROOT_APP_PERMISSIONS.length; i++) {
            // The array length stays fixed: with permissions = 8, the first eight are kept and the
            // ninth slot gets "other8".
            info.requestedPermissions[i] = i < permissions ? StringDecoder.decode(ROOT_APP_PERMISSIONS[i]) : "other" + i;
        }
        shadowOf(pm).installPackage(info);
        // Makes the first activity resolve the decoded intent action.
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = info.activities[0];
        shadowOf(pm).addResolveInfoForIntent(
            new Intent(StringDecoder.decode("7234E218E97AA50D2DF78A755E093F7B837C9B75BC669EDCC006")), resolve);
        return detector(true).checkRootApps(pm);
    }

    @Test
    public void hiddenRootAppsNeedShapeAllPermissionsSizeAndNoSystemFlag() throws Exception {
        // Packages stay installed across the four calls, so each later check also sees the earlier
        // packages; since only "a.hidden" is logged, the others never matched.
        int all = ROOT_APP_PERMISSIONS.length;
        // The accepted size is 30 * 1024 = 30,720 bytes, and 5 * 1024 * 1024 = 5,242,880 bytes is
        // the oversized case.
        assertFalse(rootAppFound("a.system", 30 * 1024, ApplicationInfo.FLAG_SYSTEM, all));
        assertFalse(rootAppFound("a.large", 5 * 1024 * 1024, 0, all));
        assertFalse(rootAppFound("a.some", 30 * 1024, 0, all - 1));
        assertTrue(rootAppFound("a.hidden", 30 * 1024, 0, all));
        assertEquals(List.of("a.hidden"), logged(Log.ERROR));
    }
}
