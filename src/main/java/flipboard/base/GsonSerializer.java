/*
 * Both methods use JsonParser's shared Gson and UTF-8, and neither closes the stream it is given.
 */
package flipboard.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * Writes cached objects as JSON and reads them back as the type asked for, for the file caches.
 */
public class GsonSerializer {

    public void serialize(Object value, OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        JsonParser.gson.toJson(value, writer);
        // Flushes but does not close, so the caller's stream stays open for more writes.
        writer.flush();
    }

    public <T> T deserialize(InputStream in, Type type) {
        return JsonParser.gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), type);
    }
}
