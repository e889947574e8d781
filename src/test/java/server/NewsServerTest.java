/*
 * Starts a NewsServer before each test and stops it after, then drives it over HTTP with the
 * requests the app sends. call sends one request, with an optional URL-encoded form body, and
 * returns the answer as UTF-8 text; json reads that text as one JSON object and stream reads it as
 * a run of objects. Within a test the steps must run in order, because later paths use the user id
 * and the item id read from earlier answers.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The stand-in news server (stubs/server) over plain HTTP: answers come from what earlier calls stored. */
public class NewsServerTest {
    private NewsServer server;

    @Before
    public void start() throws Exception {
        // Every URL is built from baseUrl(), so no test depends on a fixed port.
        server = new NewsServer().start(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    private String call(String method, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading a header sends the request, so the form body must be written before this line;
        // every answer must carry this header.
        assertNotNull(c.getHeaderField("X-Flipboard-Server"));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // getInputStream throws on an error status, so the refusals checked below, such as a wrong
        // password, must come back as ordinary answers with success false.
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        }
        return body.toString("UTF-8");
    }

    private JsonObject json(String method, String path, String form) throws Exception {
        return JsonParser.parseString(call(method, path, form)).getAsJsonObject();
    }

    private static List<JsonObject> stream(String text) throws Exception {
        JsonReader reader = new JsonReader(new StringReader(text));
        // Lenient mode accepts several top-level values in a row, so {"id":"a"}{"EOS":true} gives
        // two objects; a value that is not an object throws.
        reader.setLenient(true);
        List<JsonObject> out = new ArrayList<>();
        while (reader.peek() != com.google.gson.stream.JsonToken.END_DOCUMENT) out.add(JsonParser.parseReader(reader).getAsJsonObject());
        return out;
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    @Test
    public void signUpFollowReadLike() throws Exception {
        JsonObject signUp = json("POST", "v1/flipboard/connect/0", "email=carol%40example.com&password=secret&realName=Carol");
        assertTrue(signUp.get("success").getAsBoolean());
        long uid = signUp.get("userid").getAsLong();
        assertEquals("carol", signUp.getAsJsonArray("myServices").get(0).getAsJsonObject().get("screenname").getAsString());
        assertFalse(json("GET", "v1/flipboard/checkUsername/" + uid + "?username=carol", null).get("available").getAsBoolean());

        // enc turns this into flipboard%2Ftopic%252Ftechnology, and the answers must give back
        // this exact string once it is decoded.
        String tech = "flipboard/topic%2Ftechnology";
        JsonObject added = json("POST", "v1/userstate/addCarouselFavorites/" + uid + "?version=1", "sections=" + enc(tech));
        assertTrue(added.get("success").getAsBoolean());
        JsonObject favorites = json("GET", "v1/userstate/getCarouselFavorites/" + uid + "?version=2", null);
        assertEquals(tech, favorites.getAsJsonArray("results").get(0).getAsJsonObject().get("remoteid").getAsString());
        // The answer must carry the version this request sends, 2, not the 1 sent with the add.
        assertEquals(2, favorites.get("version").getAsInt());

        // More than two objects means at least two items come before the closing object, which
        // must carry EOS true.
        List<JsonObject> feed = stream(call("POST", "v1/users/updateFeed/" + uid + "?limit=10&sections=" + enc(tech), null));
        assertTrue(feed.size() > 2);
        assertTrue(feed.get(feed.size() - 1).get("EOS").getAsBoolean());
        JsonObject first = feed.get(0);
        assertEquals(tech, first.get("sectionID").getAsString());
        String oid = first.get("id").getAsString();

        assertTrue(json("POST", "v1/social/like/" + uid + "?oid=" + oid, null).get("success").getAsBoolean());
        JsonObject activity = json("GET", "v1/social/activity/" + uid + "?oid=" + oid, null).getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals(1, activity.get("likeCount").getAsInt());
        JsonElement like = activity.getAsJsonArray("commentary").get(0);
        // The id is compared as text, so the check holds whether the server writes it as a number
        // or as a string.
        assertEquals(String.valueOf(uid), like.getAsJsonObject().get("userid").getAsString());

        json("POST", "v1/social/unlike/" + uid + "?oid=" + oid, null);
        JsonArray after = json("GET", "v1/social/activity/" + uid + "?oid=" + oid, null).getAsJsonArray("items");
        assertEquals(0, after.get(0).getAsJsonObject().get("likeCount").getAsInt());
    }

    /**
     * Relies on an account named alice existing at start: the wrong password must be reported as
     * such, and reusing her address must give EXISTS.
     */
    @Test
    public void wrongPasswordAndDuplicateAccountAreRefused() throws Exception {
        JsonObject wrong = json("GET", "v1/flipboard/login/0?username=alice&password=nope", null);
        assertFalse(wrong.get("success").getAsBoolean());
        assertEquals(Accounts.WRONG_PASSWORD, wrong.get("errorcode").getAsInt());

        JsonObject duplicate = json("POST", "v1/flipboard/connect/0", "email=alice%40example.com&password=x&realName=Other");
        assertFalse(duplicate.get("success").getAsBoolean());
        assertEquals(Accounts.EXISTS, duplicate.get("errorcode").getAsInt());

        // No login was made for user 100 in this test, so the like must be answered with the
        // relogin action.
        JsonObject signedOut = json("POST", "v1/social/like/100?oid=item-1", null);
        assertEquals("relogin", signedOut.get("action").getAsString());
    }
}
