package solleza;

/**
 * A stand-in for the decoder of the hidden strings, which is not part of this code: every hidden
 * string stays exactly as it is written, so decode(x) equals unpack(parse(x)).
 */
public final class StringDecoder {

    private StringDecoder() {
    }

    /** Reads hex digits into bytes. */
    public static byte[] parse(String hex) {
        // An odd length drops the last digit: "ABC" gives one byte, 0xAB. A non-hex digit throws
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Values above 7F wrap to negative bytes: "FF" becomes -1.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Writes bytes back as upper-case hex text. */
    public static String unpack(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // A negative byte still prints as two digits, -1 as "FF", so unpack(parse("ab")) gives
            // "AB".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    public static String decode(String s) {
        return s;
    }
}
