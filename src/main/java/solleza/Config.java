package solleza;

public class Config {

    private final Options options;

    /** A null mode skips the mode-gated check; 2 and 3 enable it. */
    public Config(Integer mode) {
        // The mode stays boxed so that null remains distinct from every number.
        this.options = new Options(mode);
    }

    public Options getOptions() {
        return options;
    }

    public static class Options {

        private final Integer mode;

        Options(Integer mode) {
            this.mode = mode;
        }

        /**
         * May return null. Unboxing it into an int throws NullPointerException.
         */
        public Integer getMode() {
            return mode;
        }
    }
}
