/*
 * Runs a battery of root-indicator checks on an Android device and stores a combined result.
 * runAllChecks calls the individual check methods in three groups (obvious, strong, stealth) and
 * ORs each group's hits into one flag. Each check method returns on its first hit and records it
 * through report or warn, inherited from BaseDetector, with a key and a detail value. The detail
 * value is hidden behind a fixed placeholder unless the showNames setting allows real names. The
 * check methods share only the two final fields set in the constructor, so they can run in any
 * order.
 */
package solleza;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RootDetector extends BaseDetector {

    /**
     * Taken from the config options and may be null. runAllChecks tests for null before comparing
     * it, because comparing a null Integer to an int unboxes it and throws.
     */
    public final Integer mode;
    /**
     * When false, the package, process and detail values passed to report or warn are swapped for
     * a fixed placeholder string.
     */
    public final boolean showNames;

    public RootDetector(Settings settings, Logger logger, Config config) {
        super(settings, logger, config);
        this.mode = config.getOptions().getMode();
        this.showNames = settings.revealNames();
    }

    /**
     * Flags of 0 ask for no extra metadata. A package that is not installed gives null instead of
     * an exception.
     */
    public final ApplicationInfo getAppInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Packages that do not resolve are skipped, so the result can be shorter than the input, but
     * it keeps the input order. For example, three names with one missing give two paths.
     */
    public final String[] getSourceDirs(Context context, String[] packages) {
        ArrayList<String> paths = new ArrayList<String>();
        for (String pkg : packages) {
            ApplicationInfo ai = getAppInfo(context, pkg);
            if (ai != null) {
                paths.add(ai.sourceDir);
            }
        }
        return paths.toArray(new String[paths.size()]);
    }

    /**
     * A null package list from NativeChecks ends the check as false without reporting. Otherwise
     * the installed packages' APK paths are passed to the native path check.
     */
    public final boolean checkNativeLibraries(Context context) {
        String[] pkgs = NativeChecks.packages();
        if (pkgs == null) {
            return false;
        }
        String[] dirs = getSourceDirs(context, pkgs);
        boolean found = NativeChecks.checkPaths(dirs);
        if (found) {
            report(StringDecoder.decode("7228E32BF678B26232F8977C511F7D7F"), StringDecoder.unpack(StringDecoder.parse("7D3BF203F076")));
        }
        return found;
    }

    /**
     * In strict mode it uses the extra package list and calls warn. Otherwise it uses the root
     * package list and calls report. getApplicationInfo throwing NameNotFoundException means the
     * package is not installed, so the loop moves on. The first installed package ends the scan.
     */
    public final boolean checkPackages(PackageManager pm, boolean strict) {
        String key = StringDecoder.decode("7B3BF538E97CB54A2AFEAE715316707D857BBB74A13CB2F1E52D29");
        String[] packages;
        if (strict) {
            packages = Markers.extraPackages;
        } else {
            packages = Markers.rootPackages;
        }
        for (String pkgName : packages) {
            try {
                pm.getApplicationInfo(pkgName, 0);
                String value = showNames ? pkgName : StringDecoder.unpack(StringDecoder.parse("6728F30F"));
                if (strict) {
                    warn(key, value);
                } else {
                    report(key, value);
                }
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // не найден
            }
        }
        return false;
    }

    /**
     * Matching is by substring, so a marker also hits any longer package name that contains it.
     * The first match returns, so at most one finding is recorded per call.
     */
    public final boolean checkUsageStats(Context context, boolean strict) {
        String key = StringDecoder.decode("7A29D41FE87DA84D23CA8B404212727F937B9769813CB2E9FA052C35B8500B2A");
        UsageStatsManager usageStatsManager = 
            (UsageStatsManager) context.getSystemService(StringDecoder.unpack(StringDecoder.parse("6629E70DE360B54230EA")));
        if (usageStatsManager == null) {
            return false;
        }
        long endTime = System.currentTimeMillis();
        // The window is 100,000,000 ms, about 27.8 hours (100,000,000 / 3,600,000), which covers
        // at least the latest full daily bucket.
        long startTime = endTime - 100000000L;
        List<UsageStats> stats = usageStatsManager.queryUsageStats(
            UsageStatsManager.INTERVAL_DAILY, startTime, endTime);
        if (stats == null) {
            return false;
        }
        for (UsageStats stat : stats) {
            String pkg = stat.getPackageName();
            if (pkg == null) continue;
            // Проверяем маркеры
            if (strict) {
                for (String marker : Markers.extraPackages) {
                    if (pkg.contains(marker)) {
                        String value = showNames ? pkg : StringDecoder.unpack(StringDecoder.parse("6728F30F"));
                        warn(key, value);
                        return true;
                    }
                }
            } else {
                for (String marker : Markers.rootPackages) {
                    if (pkg.contains(marker)) {
                        String value = showNames ? pkg : StringDecoder.unpack(StringDecoder.parse("6728F30F"));
                        report(key, value);
                        return true;
                    }
                }
                // Only the non-strict branch also tests this extra fixed marker after the package
                // list fails to match.
                String suMarker = StringDecoder.unpack(StringDecoder.parse("7E3BE103F578"));
                if (pkg.contains(suMarker)) {
                    String value = showNames ? pkg : StringDecoder.unpack(StringDecoder.parse("6728F30F"));
                    report(key, value);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each value from SystemProps.query is scanned for the same markers as the package checks. A
     * property that returns null is skipped. With showNames the detail is the property, a
     * separator and the matched marker; otherwise it is the property name alone.
     */
    public final boolean checkSystemProperties(boolean strict) {
        String key = StringDecoder.decode("7A29D41FE87DA84D23CA8B404212727F937B9769821B");
        String[] props = {
            StringDecoder.unpack(StringDecoder.parse("6329")),
            StringDecoder.unpack(StringDecoder.parse("6329A647C7")),
            StringDecoder.unpack(StringDecoder.parse("6329A647E3"))
        };
        for (String prop : props) {
            String val = SystemProps.query(prop);
            if (val == null) continue;
            if (strict) {
                for (String marker : Markers.extraPackages) {
                    if (val.contains(marker)) {
                        String value = showNames ? prop + StringDecoder.unpack(StringDecoder.parse("33")) + marker : prop;
                        warn(key, value);
                        return true;
                    }
                }
            } else {
                for (String marker : Markers.rootPackages) {
                    if (val.contains(marker)) {
                        String value = showNames ? prop + StringDecoder.unpack(StringDecoder.parse("33")) + marker : prop;
                        report(key, value);
                        return true;
                    }
                }
                String suMarker = StringDecoder.unpack(StringDecoder.parse("7E3BE103F578"));
                if (val.contains(suMarker)) {
                    String value = showNames ? prop + StringDecoder.unpack(StringDecoder.parse("33")) + suMarker : prop;
                    report(key, value);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every check is joined with the non-short-circuit |= operator, so all checks in a group run
     * and report even after an earlier one has hit. The order of calls therefore only sets the
     * order of the reports. Each CheckResult flag is the negation of its group, so true means that
     * group found nothing.
     */
    private CheckResult runAllChecks(Context context, PackageManager pm) {
        boolean obvious = false;
        obvious |= checkBuildTags();
        obvious |= checkNativeLibraries(context);
        obvious |= checkProperty(
            StringDecoder.decode("6135A819E370B45121"), 
            StringDecoder.unpack(StringDecoder.parse("23")));
        obvious |= checkDangerousFiles();
        obvious |= checkSuBinaries();
        obvious |= checkPathForSu();
        
        // The null test must come first, because mode == 2 unboxes the Integer.
        if (mode != null) {
            if (mode == 2 || mode == 3) {
                obvious |= checkSuPackage(StringDecoder.unpack(StringDecoder.parse("602F")));
            }
        }
        obvious |= checkMissingFile();
        obvious |= checkWritableSystemPaths();
        obvious |= checkRunningProcesses(context, false);
        obvious |= checkSystemProperties(false);
        obvious |= checkPackages(pm, false);
        obvious |= checkUsageStats(context, false);
        // The blocks guarded this way run only when StringUtil.same accepts the literal and its
        // parsed and unpacked form.
        if (StringUtil.same("713BF503E5", StringDecoder.unpack(StringDecoder.parse("713BF503E5")))) {
            obvious |= checkRootApps(pm);
        }
        
        // The strong group runs native, file and debug-property checks, and its result is kept
        // apart from the obvious group.
        boolean strong = false;
        strong |= checkRootNative();
        strong |= checkSuFiles(StringDecoder.unpack(StringDecoder.parse("602F")));
        strong |= checkDebugProps();
        
        boolean stealth = false;
        if (StringUtil.same("713BF503E5", StringDecoder.unpack(StringDecoder.parse("713BF503E5")))) {
            stealth |= checkSuInDirs(StringDecoder.unpack(StringDecoder.parse("712FF513E47CB9")));
            stealth |= checkSuPackage(StringDecoder.unpack(StringDecoder.parse("712FF513E47CB9")));
            stealth |= checkSuFiles(StringDecoder.unpack(StringDecoder.parse("712FF513E47CB9")));
            stealth |= checkRootProperty();
        }
        if (StringUtil.same("713BF503E5", StringDecoder.unpack(StringDecoder.parse("713BF503E5")))) {
            stealth |= checkDisabled();
        }
        
        return new CheckResult(!obvious, !strong, !stealth);
    }

    /**
     * The package manager is fetched once and captured by the lambda, and the checks run inside
     * runSafely. Its return value is stored through setResult.
     */
    public void performCheck(final Context context) {
        final PackageManager pm = context.getPackageManager();
        super.setResult(runSafely(() -> runAllChecks(context, pm)));
    }

    /**
     * A non-null lookup result means installed. Any exception from the lookup is treated as not
     * installed rather than passed on.
     */
    public final boolean checkPackageInstalled(String packageName) {
        try {
            return SystemProps.lookup(packageName) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The package name is reported as given, whatever showNames is.
     */
    public final boolean checkSuPackage(String packageName) {
        if (checkPackageInstalled(packageName)) {
            report(StringDecoder.decode("703BE82FFE76A25630FCBD7F5D10707484"), packageName);
            return true;
        }
        return false;
    }

    /**
     * Tries each binary name across all binary directories through checkSuInDirs and stops at the
     * first name that exists.
     */
    public final boolean checkSuBinaries() {
        for (String name : Markers.binaryNames) {
            if (checkSuInDirs(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each lookup command gets the same separator and suffix appended. A non-null query result
     * counts as present, and the same joined path is reported.
     */
    public final boolean checkSuFiles(String suffix) {
        for (String dir : Markers.lookupCommands) {
            String path = dir + StringDecoder.decode("33") + suffix;
            if (SystemProps.query(path) != null) {
                report(StringDecoder.unpack(StringDecoder.parse("703BE82FFE76A25630FCBD7F5D107074845D8173BC2F84F5E02B25")), dir + StringDecoder.unpack(StringDecoder.parse("33")) + suffix);
                return true;
            }
        }
        return false;
    }

    /**
     * A fixed prefix is put before the property name before the query. The match is an exact,
     * case-sensitive equals, so a null or different value is not suspicious. On a match the detail
     * is the property, a separator and the expected value.
     */
    public final boolean checkProperty(String prop, String expected) {
        String value = SystemProps.query(StringDecoder.decode("743FF21AF47CB103") + prop);
        boolean isSuspicious = (value != null) && value.equals(expected);
        if (isSuspicious) {
            report(StringDecoder.unpack(StringDecoder.parse("7A29D513F567A44E14EB9160550F6563A579877BBE1CBC")), prop + StringDecoder.unpack(StringDecoder.parse("3360A6")) + expected);
        }
        return isSuspicious;
    }

    /**
     * Uses File.exists, so one existing path from the list is enough. The path is reported without
     * masking.
     */
    public final boolean checkDangerousFiles() {
        for (String path : Markers.rootFiles) {
            File file = new File(path);
            if (file.exists()) {
                report(StringDecoder.decode("7228E32CEF7FA45014EB9B63551365"), path);
                return true;
            }
        }
        return false;
    }

    /**
     * The directory and name are joined without a separator, so each entry in binaryDirs must
     * already end with one for the joined path to be valid.
     */
    public final boolean checkSuInDirs(String name) {
        for (String dir : Markers.binaryDirs) {
            File file = new File(dir + name);
            if (file.exists()) {
                report(StringDecoder.decode("7228E328EF7DA0512DFC8D404218627F8E7C"), dir + name);
                return true;
            }
        }
        return false;
    }

    /**
     * The test is whether this process may write the path (File.canWrite), not whether the path
     * exists. The first writable entry is reported.
     */
    public final boolean checkWritableSystemPaths() {
        for (String path : Markers.systemPaths) {
            File file = new File(path);
            if (file.canWrite()) {
                report(StringDecoder.decode("7228E32CE97FA54636EAA962590970788C6D"), path);
                return true;
            }
        }
        return false;
    }

    /**
     * Four property checks are run in order, and the first match stops the rest. checkProperty has
     * already reported that match, so no report is made here.
     */
    public final boolean checkDebugProps() {
        if (checkProperty(StringDecoder.decode("7A34EF1EA860B7406AF49F77590E7A45906E81"), StringDecoder.unpack(StringDecoder.parse("602EE91AF676A5")))) return true;
        if (checkProperty(StringDecoder.unpack(StringDecoder.parse("7A34EF1EA860B7406AF49F77590E7A45906E817E")), StringDecoder.unpack(StringDecoder.parse("602EE91AF676A5")))) return true;
        if (checkProperty(StringDecoder.unpack(StringDecoder.parse("7A34EF1EA860B7406AF49F77590E7A45936D806CBB2BB6")), StringDecoder.unpack(StringDecoder.parse("602EE91AF676A5")))) return true;
        if (checkProperty(StringDecoder.unpack(StringDecoder.parse("633FF419EF60B50D29F8997943163F72896C97")), StringDecoder.unpack(StringDecoder.parse("22")))) return true;
        return false;
    }

    /**
     * The sense is reversed: here a file that is absent is the finding, and its fixed path is
     * reported.
     */
    public final boolean checkMissingFile() {
        boolean missing = !new File(StringDecoder.decode("3C3FF209A960A44031EB976449527E6E816B9768A63BFDE7E038")).exists();
        if (missing) {
            report(StringDecoder.unpack(StringDecoder.parse("7A29C91EE750A45130F09879531C657FAD618169BB26B4")), StringDecoder.unpack(StringDecoder.parse("3C3FF209A960A44031EB976449527E6E816B9768A63BFDE7E038")));
        }
        return missing;
    }

    /**
     * The value is trimmed before the comparison, so surrounding whitespace in the property still
     * matches.
     */
    public final boolean checkRootProperty() {
        String value = SystemProps.query(StringDecoder.decode("743FF21AF47CB10336F6D074551F647D87699076B7"));
        if (value != null && StringUtil.same("22", value.trim())) {
            report(StringDecoder.unpack(StringDecoder.parse("7032E309ED43B34C34FC8C6449397478956F957BB024B6")), StringDecoder.unpack(StringDecoder.parse("6728F30F")));
            return true;
        }
        return false;
    }

    /**
     * The environment value is split into directories. File(dir, name) adds the separator itself,
     * and the matching directory is reported.
     */
    public final boolean checkPathForSu() {
        String pathEnv = System.getenv(StringDecoder.decode("431BD222"));
        for (String dir : pathEnv.split(StringDecoder.unpack(StringDecoder.parse("29")))) {
            File file = new File(dir, StringDecoder.unpack(StringDecoder.parse("602F")));
            if (file.exists()) {
                report(StringDecoder.unpack(StringDecoder.parse("7A29D51FC97D914230F1")), dir);
                return true;
            }
        }
        return false;
    }

    public final boolean checkBuildTags() {
        String tags = Build.TAGS;
        // Build.TAGS can be null, which counts as no finding. Matching is by substring within the
        // tag list.
        boolean isTestKeys = (tags != null) && tags.contains(StringDecoder.decode("673FF51EAB78A45A37"));
        if (isTestKeys) {
            report(StringDecoder.decode("7228E33EE360B56821E08D555E1C7376856C"), tags);
        }
        return isTestKeys;
    }

    /**
     * The native check decides the result alone. The report always uses the placeholder, whatever
     * showNames is.
     */
    public final boolean checkRootNative() {
        if (NativeChecks.check()) {
            report(StringDecoder.decode("6135E91EC872B54A32FC"), StringDecoder.unpack(StringDecoder.parse("6728F30F")));
            return true;
        }
        return false;
    }

    public final boolean checkDisabled() {
        return false;
    }

    /**
     * Follows the same strict and non-strict split as checkUsageStats, but scans running process
     * names. A null service or process list returns false.
     */
    public final boolean checkRunningProcesses(Context context, boolean strict) {
        String key = StringDecoder.decode("7A29D41FE87DA84D23CA8B404212727F937B9769932BA7F4FF21392294560039743FF4");
        ActivityManager am = (ActivityManager) context.getSystemService(StringDecoder.unpack(StringDecoder.parse("7239F203F07AB55A")));
        if (am == null) return false;
        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
        if (procs == null) return false;
        for (ActivityManager.RunningAppProcessInfo proc : procs) {
            String name = proc.processName;
            if (name == null) continue;
            if (strict) {
                for (String marker : Markers.extraPackages) {
                    if (name.contains(marker)) {
                        String value = showNames ? name : StringDecoder.unpack(StringDecoder.parse("6728F30F"));
                        warn(key, value);
                        return true;
                    }
                }
            } else {
                for (String marker : Markers.rootPackages) {
                    if (name.contains(marker)) {
                        String value = showNames ? name : StringDecoder.unpack(StringDecoder.parse("6728F30F"));
                        report(key, value);
                        return true;
                    }
                }
                String suMarker = StringDecoder.unpack(StringDecoder.parse("7E3BE103F578"));
                if (name.contains(suMarker)) {
                    String value = showNames ? name : StringDecoder.unpack(StringDecoder.parse("6728F30F"));
                    report(key, value);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks at every activity that answers the intent, then keeps only non-system packages with a
     * fixed layout, a fixed set of requested permissions and an APK size in one of two ranges. All
     * tests must pass for one package before it is reported.
     */
    public final boolean checkRootApps(PackageManager pm) {
        try {
            Intent intent = new Intent(StringDecoder.decode("7234E218E97AA50D2DF78A755E093F7B837C9B75BC669EDCC006"));
            List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);
            if (activities == null) return false;
            for (ResolveInfo info : activities) {
                // A failure on one package is caught here so the loop moves on to the next one.
                // The outer catch covers a failure in the query and returns false.
                try {
                    PackageInfo pkg = pm.getPackageInfo(info.activityInfo.packageName, 
                        PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS | 
                        PackageManager.GET_PROVIDERS | PackageManager.GET_SERVICES | 
                        PackageManager.GET_PERMISSIONS);
                    if (pkg == null) continue;
                    ApplicationInfo ai = pkg.applicationInfo;
                    if (ai == null) continue;
                    // Packages with the system flag are skipped, so only user-installed apps can
                    // match.
                    if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
                    if (pkg.activities == null || pkg.services == null || 
                        pkg.receivers == null || pkg.providers == null) continue;
                    // The layout must be exact: 2 activities, 2 services, 1 receiver and 1
                    // provider. A package with 3 activities is skipped.
                    if (pkg.activities.length != 2 || pkg.services.length != 2 || 
                        pkg.receivers.length != 1 || pkg.providers.length != 1) continue;
                    Set<String> suspiciousPerms = new HashSet<String>(Arrays.asList(new String[] {
                        StringDecoder.unpack(StringDecoder.parse("7234E218E97AA50D34FC8C7D590E62738F66DC539C1C96CFC70D19")),
                        StringDecoder.unpack(StringDecoder.parse("7234E218E97AA50D34FC8C7D590E62738F66DC5C9D1A96DADB0718159D683D1D410CCF29C3")),
                        StringDecoder.unpack(StringDecoder.parse("7234E218E97AA50D34FC8C7D590E62738F66DC4F810D8CDFC007001E8D65271B")),
                        StringDecoder.unpack(StringDecoder.parse("7234E218E97AA50D34FC8C7D590E62738F66DC4B870D81C4D609011786672F1B581BC12FD5")),
                        StringDecoder.unpack(StringDecoder.parse("7234E218E97AA50D34FC8C7D590E62738F66DC5B910B96CEDA17031E8D60210A5805D53EC74784")),
                        StringDecoder.unpack(StringDecoder.parse("7234E218E97AA50D34FC8C7D590E62738F66DC529B0C96C2C61E0809957637074413C82EC94492")),
                        StringDecoder.unpack(StringDecoder.parse("7234E218E97AA50D34FC8C7D590E62738F66DC4F810D8CDBC0060A1E8B673C115D0E")),
                        StringDecoder.unpack(StringDecoder.parse("7234E218E97AA50D34FC8C7D590E62738F66DC4F820C92C9CC171D1A9A7C2F1F5609D93DCF47896C11CDA14563384345A14BA6539D06")),
                        StringDecoder.unpack(StringDecoder.parse("7234E218E97AA50D34FC8C7D590E62738F66DC48971986D8DA1C121297643A195F16D93AC7508A6203DCAD"))
                    }));
                    // A package that requests fewer permissions than the set holds cannot contain
                    // all of them, so it is skipped before a set is built.
                    if (pkg.requestedPermissions == null || 
                        pkg.requestedPermissions.length < suspiciousPerms.size()) continue;
                    Set<String> perms = new HashSet<String>(Arrays.asList(pkg.requestedPermissions));
                    if (!perms.containsAll(suspiciousPerms)) continue;
                    // APK size in KiB
                    long size = new File(ai.sourceDir).length() / 1024;
                    // The first range is 20 to 40 KiB. The second is 9,216 to 20,480 KiB, that is
                    // 9 to 20 MiB. A 14,648 KiB APK therefore matches, and 50 KiB does not.
                    if ((size >= 20 && size <= 40) || (size >= 9 * 1024 && size <= 20 * 1024)) {
                        String pkgName = pkg.packageName;
                        String value = showNames ? pkgName : StringDecoder.unpack(StringDecoder.parse("6728F30F"));
                        report(StringDecoder.unpack(StringDecoder.parse("7B3BF527E774A8502FCA8A6552")), value);
                        return true;
                    }
                } catch (Exception e) {
                    // игнорируем
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * The BaseDetector entry point simply hands off to performCheck.
     */
    @Override
    public void runCheck(Context context) {
        performCheck(context);
    }
}
