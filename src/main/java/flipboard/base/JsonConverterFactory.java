/*
 * Retrofit asks the factory once per endpoint; each converter calls JsonParser's shared Gson with
 * the endpoint's declared type, so generic types such as lists keep their element type.
 */
package flipboard.base;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Retrofit converters that read response bodies and write request bodies as JSON with the app's
 * Gson.
 */
public class JsonConverterFactory extends Converter.Factory {

    private static final MediaType JSON = MediaType.parse("application/json; charset=UTF-8");

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        return (Converter<ResponseBody, Object>) body -> {
            try {
                // The body is closed even when parsing throws, so its stream is released on
                // success and failure alike.
                return JsonParser.gson.fromJson(body.charStream(), type);
            } finally {
                body.close();
            }
        };
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        // Encodes with the declared type rather than the value's runtime class, then sends UTF-8
        // bytes to match the charset in JSON.
        return (Converter<Object, RequestBody>) value ->
                RequestBody.create(JSON, JsonParser.gson.toJson(value, type).getBytes(StandardCharsets.UTF_8));
    }
}
