package solleza;

/**
 * The lists the checks search: Android device paths and package names only.
 */
public final class Markers {

    /**
     * Not instantiable. The tests index these public arrays (rootPackages 0 to 2, extraPackages 0
     * and 1, lookupCommands 1), so reordering entries changes what the tests install and expect.
     */
    private Markers() {
    }

    /** Root-manager apps. */
    public static final String[] rootPackages = {
        "com.topjohnwu.magisk",
        "eu.chainfire.supersu",
        "com.noshufou.android.su",
        "com.koushikdutta.superuser"
    };

    /** Apps that hint at root or hooking. */
    public static final String[] extraPackages = {
        "de.robv.android.xposed.installer",
        "org.lsposed.manager",
        "com.saurik.substrate",
        "com.devadvance.rootcloak"
    };

    /** Root binaries. */
    public static final String[] binaryNames = {
        "su",
        "busybox",
        "magisk"
    };

    /** Binary directories; each ends in "/", since a name is appended to it directly. */
    public static final String[] binaryDirs = {
        "/system/bin/",
        "/system/xbin/",
        "/system/sbin/",
        "/system/sd/xbin/",
        "/data/local/bin/",
        "/data/local/xbin/",
        "/su/bin/"
    };

    /** Files that only a rooted device has. */
    public static final String[] rootFiles = {
        "/system/app/Superuser.apk",
        "/system/etc/init.d/99SuperSUDaemon",
        "/system/xbin/daemonsu",
        "/data/adb/magisk"
    };

    /** System paths that an app must not be able to write. */
    public static final String[] systemPaths = {
        "/system",
        "/system/bin",
        "/system/xbin",
        "/vendor/bin"
    };

    /** Lookup commands, joined to a suffix by checkSuFiles. */
    public static final String[] lookupCommands = {
        "which",
        "type",
        "command -v"
    };
}
