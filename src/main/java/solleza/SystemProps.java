package solleza;

import android.os.SystemProperties;

import java.io.IOException;

public final class SystemProps {

    private SystemProps() {
    }

    /** The system property's value, or null when it is unset or empty. */
    public static String query(String name) {
        // An unset property comes back as an empty string, so unset and empty both give null.
        String value = SystemProperties.get(name);
        return value.isEmpty() ? null : value;
    }

    /** Starts the named program; throws where there is no such program. */
    public static Process lookup(String name) throws IOException {
        // exec splits the string on whitespace. The caller gets the started process and its
        // streams.
        return Runtime.getRuntime().exec(name);
    }
}
