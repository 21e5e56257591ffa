package solleza;

import java.io.File;

/**
 * The native-side checks, in Java.
 */
public final class NativeChecks {

    private NativeChecks() {
    }

    /** The packages whose APKs are looked for. */
    public static String[] packages() {
        // This is the shared array itself, so writing into it changes Markers.rootPackages.
        return Markers.rootPackages;
    }

    /** True when one of the paths exists. */
    public static boolean checkPaths(String[] paths) {
        // An empty array gives false. The first path that exists ends the search.
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /** True when one of the root binaries stands in one of the binary directories. */
    public static boolean check() {
        for (String dir : Markers.binaryDirs) {
            for (String name : Markers.binaryNames) {
                // Up to 7 directories times 3 names, 21 lookups, stopping at the first hit.
                if (new File(dir + name).exists()) {
                    return true;
                }
            }
        }
        return false;
    }
}
