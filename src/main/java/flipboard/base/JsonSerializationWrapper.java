/*
 * Pairs writeJson, which appends one value at a time to an open stream, with an iterator that
 * reads that stream back value by value through a single lenient JsonReader. hasNext peeks for the
 * end of the document, next asks the shared Gson for one value of the stored class, and close
 * closes the reader and with it the stream.
 */
package flipboard.base;

import com.google.gson.JsonIOException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Reads a stream of JSON values written one after another (not wrapped in an array), one value
 * of the given type per next(); also writes values to such a stream.
 */
public class JsonSerializationWrapper<T> implements CloseableIterator<T> {

    private final JsonReader reader;
    private final Class<T> type;

    JsonSerializationWrapper(InputStream in, Class<T> type) {
        // The reader owns the stream from here on; close closes both.
        this.reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        // Lenient mode accepts several top-level values in one document.
        this.reader.setLenient(true);
        this.type = type;
    }

    public static <T> JsonSerializationWrapper<T> readWrapper(InputStream in, Class<T> type) {
        return new JsonSerializationWrapper<>(in, type);
    }

    public static String toJson(Object value) {
        return JsonParser.toJson(value);
    }

    /**
     * Appends the value's JSON to the stream, which stays open.
     */
    public static void writeJson(Object value, OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        JsonParser.gson.toJson(value, writer);
        // Nothing separates consecutive values, which the lenient reader accepts: {"a":1}{"a":2}
        // reads back as two objects.
        writer.flush();
    }

    @Override
    public boolean hasNext() {
        try {
            return reader.peek() != JsonToken.END_DOCUMENT;
        } catch (EOFException e) {
            // An empty stream holds no values.
            return false;
        } catch (IOException e) {
            // Iterator.hasNext cannot throw a checked exception, so other read errors surface as
            // Gson's unchecked JsonIOException.
            throw new JsonIOException(e);
        }
    }

    @Override
    public T next() {
        // Reads the next value from where the previous one ended; check hasNext first.
        return JsonParser.gson.fromJson(reader, type);
    }

    @Override
    public void close() {
        try {
            reader.close();
        } catch (IOException ignored) {
            // Nothing is left to read either way.
        }
    }
}
