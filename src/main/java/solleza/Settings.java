package solleza;

public class Settings {

    private final boolean revealNames;

    /**
     * Fixed at construction, so a detector keeps the same choice for every finding.
     */
    public Settings(boolean revealNames) {
        this.revealNames = revealNames;
    }

    /** Whether findings name the package or process found, or log a placeholder instead. */
    public boolean revealNames() {
        return revealNames;
    }
}
