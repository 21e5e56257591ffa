package solleza;

/**
 * One flag a group of checks; a flag is true when no check in its group found anything.
 */
public class CheckResult {

    public final boolean obvious;
    public final boolean strong;
    public final boolean stealth;

    /**
     * The arguments run obvious, strong, stealth. Swapping two booleans still compiles.
     */
    public CheckResult(boolean obvious, boolean strong, boolean stealth) {
        this.obvious = obvious;
        this.strong = strong;
        this.stealth = stealth;
    }
}
