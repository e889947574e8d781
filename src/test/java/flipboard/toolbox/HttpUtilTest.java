/*
 * Checks that HttpUtil.fileNameFor names a cached file after the hash of the whole URL, query
 * included, and adds the path's extension only when the path has one.
 */
package flipboard.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HttpUtilTest {

    @Test
    public void cachedFileNameIsTheUrlHashKeepingTheExtension() {
        String url = "https://img.example.com/a/b/cat.gif?w=300";
        assertEquals(HashUtil.hash(url) + ".gif", HttpUtil.fileNameFor(url));
        // A path with no extension gives the bare 40-digit hash.
        assertTrue(HttpUtil.fileNameFor("https://example.com/x").matches("[0-9a-f]{40}"));
    }
}
