/*
 * Standalone text and byte helpers for network work. They cover UTF-8 form encoding and decoding,
 * host extraction through java.net.URI, escaping of the five HTML-special characters, and
 * HTML-to-text through android.text.Html. They also do MIME lookup through MimeTypeMap and zlib
 * compression with Deflater. HttpUtil.stripHTML is a caller of toPlainText.
 */
package flipboard.toolbox;

import android.text.Html;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.zip.Deflater;

/** URL encoding, hosts, MIME types, HTML escaping and request-body compression. */
public final class UrlUtil {

    private UrlUtil() {
    }

    /** Form-encodes the text as UTF-8; null gives the empty string. */
    public static String encode(String s) {
        if (s == null) {
            return "";
        }
        try {
            // Form encoding turns a space into "+" and leaves letters, digits and .-*_ alone, so
            // "a b&c" gives "a+b%26c". UTF-8 is supported on every JVM, so the catch is not
            // expected to run.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decodes form-encoded UTF-8 text; text that is not validly encoded comes back unchanged. */
    public static String decode(String s) {
        if (s == null) {
            return null;
        }
        try {
            // Decoding also turns "+" into a space. A stray "%" or a bad escape such as "%zz"
            // throws IllegalArgumentException, and then the input is returned undecoded.
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** The host of the URL in lower case, or null when the URL has none or cannot be read. */
    public static String getHost(String url) {
        if (url == null) {
            return null;
        }
        try {
            String host = new URI(url.trim()).getHost();
            return host == null ? null : host.toLowerCase(Locale.US);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /** Escapes the characters HTML gives a meaning to: &amp; &lt; &gt; &quot; and '. */
    public static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                // The apostrophe is written as a numeric character reference, which any HTML
                // parser reads.
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The text of an HTML fragment without its tags and entities, trimmed. */
    @SuppressWarnings("deprecation")
    public static String toPlainText(String html) {
        // Html.fromHtml drops tags and resolves entities, and block tags such as <p> become line
        // breaks that trim removes only at the two ends. The argument must not be null, which
        // HttpUtil.stripHTML checks before calling.
        return Html.fromHtml(html).toString().trim();
    }

    /** The MIME type that the file's extension names, or null when unknown. */
    public static String getMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // The extension is whatever follows the last dot, lower-cased before lookup so "PHOTO.JPG"
        // looks up "jpg".
        if (dot < 0) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
    }

    /** The bytes compressed with zlib deflate (for "Content-Encoding: deflate" bodies). */
    public static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        // The initial buffer is sized at half the input, with a minimum of 64 bytes, and grows as
        // needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length / 2));
        byte[] buffer = new byte[4096];
        // Because finish() was called, deflate keeps producing output until all input and the zlib
        // trailer are written, filling up to 4096 bytes per call.
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        // end() frees the native zlib memory now rather than at garbage collection.
        deflater.end();
        return out.toByteArray();
    }
}
