package solleza;

public final class StringUtil {

    private StringUtil() {
    }

    /** True when a, taken through StringDecoder.decode, equals b. */
    public static boolean same(String a, String b) {
        // A null a throws NullPointerException. A null b gives false.
        return StringDecoder.decode(a).equals(b);
    }
}
