/*
 * Checks UrlUtil's text helpers: form-style URL encoding in UTF-8 and its inverse, HTML escaping
 * of the five markup characters, host extraction, and deflate compression.
 */
package flipboard.toolbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Inflater;

import org.junit.Test;

public class UrlUtilTest {

    @Test
    public void encodeAndDecodeRoundTripUtf8() {
        String text = "a b&c=d/é";
        // Space becomes +, the reserved characters become %XX escapes, and é becomes its two UTF-8
        // bytes, C3 and A9.
        assertEquals("a+b%26c%3Dd%2F%C3%A9", UrlUtil.encode(text));
        assertEquals(text, UrlUtil.decode(UrlUtil.encode(text)));
    }

    @Test
    public void escapeHtmlEscapesMarkupCharacters() {
        assertEquals("&lt;b&gt;Tom &amp; &quot;Jerry&#39;s&quot;&lt;/b&gt;", UrlUtil.escapeHtml("<b>Tom & \"Jerry's\"</b>"));
    }

    @Test
    public void getHostIsLowerCaseAndNullWithoutHost() {
        assertEquals("www.example.com", UrlUtil.getHost("https://WWW.Example.com/a?b=c"));
        // Text that has no host gives null rather than an exception.
        assertNull(UrlUtil.getHost("not a url"));
    }

    @Test
    public void deflateIsZlibThatInflaterReads() throws Exception {
        byte[] data = "data=%5B%5D".getBytes(StandardCharsets.UTF_8);
        Inflater inflater = new Inflater();
        // An Inflater built with no arguments expects a zlib header and checksum. It only reads
        // the data back if deflate writes a zlib stream and not raw deflate data.
        inflater.setInput(UrlUtil.deflate(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        // inflate returns the number of bytes it produced on each call, so the loop keeps going
        // until the end of the stream is reached.
        while (!inflater.finished()) {
            out.write(buffer, 0, inflater.inflate(buffer));
        }
        assertArrayEquals(data, out.toByteArray());
    }
}
