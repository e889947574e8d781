/*
 * Exercises JsonParser: streaming several concatenated JSON objects from one input, empty and
 * broken input, round-tripping a model's toString, typed lists through a Gson TypeToken, and
 * GsonSerializer writing and reading a list.
 */
package flipboard.base;

import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import flipboard.model.SearchResultItem;
import flipboard.model.UserState;
import flipboard.model.flapresponse.CheckUsernameResponse;
import flipboard.model.flapresponse.SectionSearchResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class JsonParserTest {

    private static InputStream stream(String json) {
        return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void streamedResponseYieldsOneValuePerConcatenatedObject() {
        // Two objects, separated only by a newline, form one body; each becomes one value, and the
        // second has an empty list.
        String body = "{\"searchResultItems\":[{\"title\":\"Travel\",\"feedType\":\"topic\",\"remoteid\":\"t1\"}]}\n"
                + "{\"searchResultItems\":[]}";
        List<SectionSearchResponse> responses =
                SequenceUtilsKtKt.toList(JsonParser.fromJsonStream(stream(body), SectionSearchResponse.class));

        assertEquals(2, responses.size());
        SearchResultItem item = responses.get(0).searchResultItems.get(0);
        assertEquals("Travel", item.title);
        // The "topic" string in the JSON maps to the FEED_TYPE_TOPIC constant.
        assertEquals(SearchResultItem.FEED_TYPE_TOPIC, item.feedType);
        assertEquals("t1", item.remoteid);
        assertTrue(responses.get(1).searchResultItems.isEmpty());
    }

    @Test
    public void emptyStreamHasNoValues() {
        // An empty input gives a sequence that has no first value, with no error.
        assertFalse(JsonParser.fromJsonStream(stream(""), SectionSearchResponse.class).hasNext());
    }

    @Test
    public void drainingAStreamClosesIt() {
        final boolean[] closed = {false};
        // close is overridden to record the call; toList reads the values to the end, after which
        // the stream is closed.
        InputStream in = new ByteArrayInputStream("{}{}".getBytes(StandardCharsets.UTF_8)) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // "{}{}" holds two empty objects with no separator, and each still yields a default
        // UserState.
        List<UserState> values = SequenceUtilsKtKt.toList(JsonParser.fromJsonStream(in, UserState.class));

        assertEquals(2, values.size());
        assertTrue(closed[0]);
    }

    @Test
    public void unparseableInputGivesNull() {
        // Both a truncated array and a null string give null instead of throwing.
        assertNull(JsonParser.fromJson("{\"available\": [", CheckUsernameResponse.class));
        assertNull(JsonParser.fromJson((String) null, CheckUsernameResponse.class));
    }

    @Test
    public void modelStringIsItsJsonAndParsesBack() {
        UserState state = new UserState();
        UserState.MutedAuthor author = new UserState.MutedAuthor();
        author.authorID = "42";
        // state.state.data.mutedAuthors is already present on a new UserState, so the author is
        // added without building those levels.
        state.state.data.mutedAuthors.add(author);

        // Parses back what toString wrote, which is the JSON form the round trip relies on.
        UserState parsed = JsonParser.fromJson(state.toString(), UserState.class);

        assertEquals("42", parsed.state.data.mutedAuthors.get(0).authorID);
    }

    @Test
    public void typeTokenReadsTypedLists() {
        // The anonymous TypeToken subclass carries List<String>, so the element type reaches the
        // parser.
        List<String> list = JsonParser.fromJson("[\"a\",\"b\"]", new TypeToken<List<String>>() {});
        assertEquals(2, list.size());
        assertEquals("b", list.get(1));
    }

    @Test
    public void gsonSerializerRestoresTheTypeItIsAskedFor() throws Exception {
        SearchResultItem item = new SearchResultItem();
        item.title = "Science";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Serializes an ArrayList holding one item into an in-memory buffer.
        new GsonSerializer().serialize(new ArrayList<>(Collections.singletonList(item)), out);

        // The element type is given on reading, so the items come back as SearchResultItem.
        Type type = new TypeToken<ArrayList<SearchResultItem>>() {}.getType();
        List<SearchResultItem> restored = new GsonSerializer().deserialize(new ByteArrayInputStream(out.toByteArray()), type);

        assertEquals("Science", restored.get(0).title);
    }
}
