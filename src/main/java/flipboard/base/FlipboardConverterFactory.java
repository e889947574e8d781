package flipboard.base;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * JSON converters for the app's own server, which also takes model objects in form fields and
 * query parameters (e.g. mention links) as their JSON.
 */
public class FlipboardConverterFactory extends JsonConverterFactory {

    @Override
    public Converter<?, String> stringConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (type instanceof Class && BaseModel.class.isAssignableFrom((Class<?>) type)) {
            return (Converter<Object, String>) JsonParser::toJson;
        }
        return null;
    }
}
