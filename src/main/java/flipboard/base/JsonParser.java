/*
 * Every reader funnels into read, which turns malformed or mismatched JSON into null, so callers
 * test for null instead of catching. Stream and file readers also close what they open. Writers
 * differ: toFile turns an I/O failure into an unchecked exception rather than a quiet result.
 */
package flipboard.base;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * The app's one Gson instance and the helpers that read and write the JSON models with it.
 * Readers return null when the input is null or not JSON of the asked type.
 */
public final class JsonParser {

    /**
     * Built with defaults, so the output is compact and fields holding null are left out.
     */
    static final Gson gson = new GsonBuilder().create();

    private JsonParser() {
    }

    /**
     * Builds the type adapters of these classes ahead of their first parse.
     */
    public static void registerTypes(Class<?>... types) {
        for (Class<?> type : types) {
            // Gson caches each adapter it builds, so asking once here moves the reflection cost of
            // these types to start-up.
            gson.getAdapter(type);
        }
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return json == null ? null : read(new StringReader(json), type);
    }

    public static <T> T fromJson(String json, TypeToken<T> typeToken) {
        // The TypeToken carries a generic type, e.g. a list of models, that a Class cannot
        // express.
        return json == null ? null : JsonParser.<T>read(new StringReader(json), typeToken.getType());
    }

    public static <T> T fromJson(byte[] json, Class<T> type) {
        return json == null ? null : read(new InputStreamReader(new ByteArrayInputStream(json), StandardCharsets.UTF_8), type);
    }

    public static <T> T fromBytes(byte[] json, Type type) {
        return json == null ? null : JsonParser.<T>read(new InputStreamReader(new ByteArrayInputStream(json), StandardCharsets.UTF_8), type);
    }

    /**
     * Reads one value and closes the stream.
     */
    public static <T> T fromJson(InputStream in, Class<T> type) {
        if (in == null) {
            return null;
        }
        // Closing the reader also closes the stream, whether reading succeeded or not; an error
        // while closing yields null.
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return read(reader, type);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads a stream of values written one after another, one per next().
     */
    public static <T> JsonSerializationWrapper<T> fromJsonStream(InputStream in, Class<T> type) {
        return JsonSerializationWrapper.readWrapper(in, type);
    }

    public static <T> T fromFile(File file, Class<T> type) {
        if (!file.exists()) {
            return null;
        }
        try {
            // A path that exists but cannot be opened, such as a directory, also yields null.
            return fromJson(new FileInputStream(file), type);
        } catch (IOException e) {
            return null;
        }
    }

    public static String toJson(Object value) {
        return gson.toJson(value);
    }

    /**
     * Indented JSON for logs and reports.
     */
    public static String toDebugString(Object value) {
        // A separate Gson is built on each call so the shared one stays compact.
        return new GsonBuilder().setPrettyPrinting().create().toJson(value);
    }

    public static void toFile(Object value, File file) {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            gson.toJson(value, writer);
        } catch (IOException e) {
            // Unlike the readers, a failed write is not hidden: callers get an unchecked
            // exception.
            throw new RuntimeException(e);
        }
    }

    private static <T> T read(Reader reader, Type type) {
        try {
            // Does not close the reader; callers that opened a stream close it themselves.
            return gson.fromJson(reader, type);
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }
}
