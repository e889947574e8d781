/*
 * Helpers around fetched URLs. fileNameFor builds a cache file name from the URL's SHA-1 hash plus
 * the extension of its last path segment, and cachedFile checks a directory for such a name.
 * stripHTML passes non-null text to UrlUtil.toPlainText.
 */
package flipboard.toolbox;

import java.io.File;

/** Helpers for downloaded content: HTML stripping and the names of cached downloads. */
public final class HttpUtil {

    private HttpUtil() {
    }

    /** The text of an HTML fragment; null stays null. */
    public static String stripHTML(String html) {
        return html == null ? null : UrlUtil.toPlainText(html);
    }

    /** The name a download of the URL is cached under: the URL's hash, keeping its extension. */
    public static String fileNameFor(String url) {
        String path = url;
        int end = indexOfAny(path, '?', '#');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        // A last segment without a dot gives an empty extension, so the name is the bare 40-digit
        // hash.
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        return HashUtil.hash(url) + extension;
    }

    /** The path of the cached file with that name in the directory, or null when not cached. */
    public static String cachedFile(File dir, String fileName) {
        if (dir == null) {
            return null;
        }
        File file = new File(dir, fileName);
        return file.exists() ? file.getPath() : null;
    }

    private static int indexOfAny(String s, char a, char b) {
        int i = s.indexOf(a);
        int j = s.indexOf(b);
        // The earlier of the two positions, ignoring a character that is absent; -1 only when both
        // are absent.
        return i < 0 ? j : (j < 0 ? i : Math.min(i, j));
    }
}
