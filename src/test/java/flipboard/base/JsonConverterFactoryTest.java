/*
 * Checks that JsonConverterFactory's response converter parses a JSON body into the model class it
 * is asked for.
 */
package flipboard.base;

import org.junit.Test;

import java.lang.annotation.Annotation;

import flipboard.model.flapresponse.CheckUsernameResponse;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class JsonConverterFactoryTest {

    @Test
    public void responseBodiesAreReadAsTheDeclaredModel() throws Exception {
        // The factory returns a converter to an unknown type, so the cast to the model type is
        // unchecked.
        @SuppressWarnings("unchecked")
        Converter<ResponseBody, CheckUsernameResponse> converter = (Converter<ResponseBody, CheckUsernameResponse>)
                new JsonConverterFactory().responseBodyConverter(CheckUsernameResponse.class, new Annotation[0], null);

        CheckUsernameResponse response = converter.convert(ResponseBody.create(MediaType.parse("application/json"),
                "{\"success\":true,\"username\":\"kim\",\"available\":true}"));

        assertTrue(response.available);
        assertEquals("kim", response.username);
    }
}
