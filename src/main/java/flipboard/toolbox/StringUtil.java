/*
 * Stateless string, number, list and map helpers. Most of them accept null and either pass it
 * through or map it to a default rather than throwing. The map readers take a possibly null map of
 * loosely typed values and coerce entries that may arrive as strings, numbers or booleans.
 */
package flipboard.toolbox;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Small helpers for strings, numbers, lists and the string-keyed maps that parsed JSON gives.
 */
public final class StringUtil {

    private static final Pattern EMAIL = Pattern.compile("[^\\s@]+@[^\\s@]+\\.[^\\s@]+");

    private StringUtil() {
    }

    // ---- strings ----

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /** Null, empty or only whitespace. */
    public static boolean isBlank(CharSequence s) {
        // Whitespace here is whatever trim removes, that is characters up to U+0020, so a
        // non-breaking space still counts as content.
        return s == null || s.toString().trim().isEmpty();
    }

    public static String orDefault(String s, String defaultValue) {
        // Only null and "" get the default; a string of spaces is returned as it is.
        return isEmpty(s) ? defaultValue : s;
    }

    /** The string with its first character in upper case. */
    public static String capitalize(String s) {
        if (isEmpty(s)) {
            return s;
        }
        // Only the first UTF-16 unit is upper-cased, using the device locale, so the result can
        // vary by locale; the rest of the string keeps its case.
        return s.substring(0, 1).toUpperCase(Locale.getDefault()) + s.substring(1);
    }

    /** Every word capitalized. */
    public static String toTitleString(String s) {
        if (isEmpty(s)) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        boolean startOfWord = true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append(startOfWord ? Character.toUpperCase(c) : c);
            // The character after any whitespace starts a word, and the first character always
            // does. Letters inside a word keep their case, so "hello wORLD" gives "Hello WORLD".
            startOfWord = Character.isWhitespace(c);
        }
        return sb.toString();
    }

    public static String toDisplayString(CharSequence s) {
        return s == null ? null : s.toString();
    }

    /** The value as a string, null staying null (ids arrive as strings or numbers). */
    public static String asString(Object o) {
        // String.valueOf turns the Integer 42 into "42" but the Double 42.0 into "42.0", so the
        // result depends on how the number was stored.
        return o == null ? null : String.valueOf(o);
    }

    /** At most maxLength characters of the string. */
    public static String truncate(String s, int maxLength) {
        // A negative maxLength makes substring throw StringIndexOutOfBoundsException.
        return s == null || s.length() <= maxLength ? s : s.substring(0, maxLength);
    }

    /** The text without control characters other than line breaks and tabs. */
    public static String sanitize(String s) {
        return s == null ? null : s.replaceAll("[\\p{Cntrl}&&[^\\n\\t\\r]]", "");
    }

    /** JSON text re-indented for reading; text that is not JSON comes back unchanged. */
    public static String prettyPrint(String json) {
        try {
            JsonElement element = new JsonParser().parse(json);
            // serializeNulls keeps members whose value is null, which Gson would otherwise drop
            // from the output.
            return new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(element);
        } catch (JsonParseException e) {
            return json;
        }
    }

    public static boolean isInvalidEmail(String email) {
        return email == null || !EMAIL.matcher(email.trim()).matches();
    }

    // ---- numbers ----

    /**
     * Keeps a value within two bounds. The result is the middle one of the three numbers, so it
     * does not matter which argument is the value: callers write both clamp(value, min, max)
     * and clamp(min, max, value).
     */
    public static float clamp(float a, float b, float c) {
        // Traced: clamp(5, 0, 3) is max(min(5,0)=0, min(max(5,0)=5, 3)=3), which is 3. clamp(0, 3,
        // 5) is max(0, min(3, 5)=3), also 3. Either way the result is the median, and a NaN in any
        // argument yields NaN.
        return Math.max(Math.min(a, b), Math.min(Math.max(a, b), c));
    }

    // ---- lists ----

    /** A modifiable list holding the items. */
    @SafeVarargs
    public static <T> List<T> asList(T... items) {
        // Arrays.asList alone gives a fixed-size view backed by the array. Copying it into an
        // ArrayList allows add and remove, and later changes do not write back to the array.
        return new ArrayList<>(Arrays.asList(items));
    }

    // ---- JSON maps ----

    /** The entry as a string (numbers and booleans converted), or null when absent. */
    public static String getString(Map<?, ?> map, String key) {
        return map == null ? null : asString(map.get(key));
    }

    /** A nested map, or null when absent or not a map. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Map<?, ?> map, String key) {
        Object value = map == null ? null : map.get(key);
        // The cast is unchecked, so a map with non-String keys is still returned and only fails
        // where a key is used as a String.
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    /** A Boolean entry, or a "true"/"false" string; anything else gives the default. */
    public static boolean getBoolean(Map<?, ?> map, String key, boolean defaultValue) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            // parseBoolean ignores case and gives false for any other string, so "yes" yields
            // false, not the default.
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }
}
