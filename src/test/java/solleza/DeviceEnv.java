package solleza;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Gives the Robolectric device, which is this JVM, the directory list that checkPathForSu reads.
 * Its name starts with a digit, which /bin/sh drops, so it goes into the JVM's own environment
 * map (this needs --add-opens java.base/java.util).
 */
final class DeviceEnv {

    private DeviceEnv() {
    }

    /** Sets the directory list; with no directories, removes the variable. */
    static void searchPath(String... dirs) throws Exception {
        // Writes through the private field "m" of the read-only map that System.getenv returns.
        Field field = System.getenv().getClass().getDeclaredField("m");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, String> env = (Map<String, String>) field.get(System.getenv());
        String name = StringDecoder.decode("431BD222");
        if (dirs.length == 0) {
            // The change lasts for the rest of the JVM, so later tests see it unless they set it
            // again.
            env.remove(name);
        } else {
            // The directories are joined with one separator, so no directory name may contain it.
            env.put(name, String.join(StringDecoder.unpack(StringDecoder.parse("29")), dirs));
        }
    }
}
