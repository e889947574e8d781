/*
 * Wraps String.format so that a mismatched format and argument list yields the raw format string
 * instead of an exception. The default locale decides digits and separators, so output can differ
 * between devices.
 */
package flipboard.toolbox;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * printf-style formatting that never throws: a format that does not fit its arguments
 * comes back unformatted.
 */
public final class StringFormatter {

    private StringFormatter() {
    }

    /** {@link String#format} in the default locale; on a bad format the format itself is returned. */
    public static String format(String format, Object... args) {
        if (format == null) {
            return null;
        }
        try {
            return String.format(Locale.getDefault(), format, args);
        } catch (IllegalFormatException e) {
            return format;
        }
    }
}
