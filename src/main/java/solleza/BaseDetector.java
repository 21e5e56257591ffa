package solleza;

import android.content.Context;

import java.util.concurrent.Callable;

/**
 * The base of a detector: hands findings to the Logger and stores the result of a run.
 */
public abstract class BaseDetector {

    private final Logger logger;
    private CheckResult result;

    public BaseDetector(Settings settings, Logger logger, Config config) {
        this.logger = logger;
    }

    /** A finding. */
    protected final void report(String key, String value) {
        logger.report(key, value);
    }

    /** A weaker finding. */
    protected final void warn(String key, String value) {
        logger.warn(key, value);
    }

    /**
     * Runs the checks and returns their result; any exception is logged and gives null, so
     * nothing is thrown to the caller.
     */
    protected final CheckResult runSafely(Callable<CheckResult> checks) {
        try {
            // Only Exception is caught. An Error from the checks still reaches the caller.
            return checks.call();
        } catch (Exception e) {
            logger.error(e);
            return null;
        }
    }

    /**
     * A null overwrites the earlier result, so getResult then reports no result.
     */
    protected final void setResult(CheckResult result) {
        this.result = result;
    }

    /** The result of the last run, or null when it failed or none has run. */
    public final CheckResult getResult() {
        return result;
    }

    public abstract void runCheck(Context context);
}
