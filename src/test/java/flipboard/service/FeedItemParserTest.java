/*
 * Feeds a body of back-to-back JSON objects to FeedItemParser. It checks that the parser emits one
 * FeedItem per object, in input order, with its kind flags set from the type field.
 */
package flipboard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import flipboard.model.FeedItem;
import okhttp3.MediaType;
import okhttp3.ResponseBody;

@RunWith(RobolectricTestRunner.class)
public class FeedItemParserTest {

    @Test
    public void aFeedStreamGivesItsItemsInOrderWithTheirKinds() {
        // The first two objects touch with no separator, and the last two are split by a newline,
        // so the parser must find object boundaries itself.
        String feed = "{\"type\":\"post\",\"id\":\"a\",\"title\":\"First\"}"
                + "{\"type\":\"image\",\"id\":\"b\"}\n"
                + "{\"type\":\"video\",\"id\":\"c\"}";
        List<FeedItem> items = FeedItemParser.INSTANCE
                .call(ResponseBody.create(MediaType.parse("application/json"), feed))
                .toList().toBlocking().single();
        assertEquals(3, items.size());
        assertEquals("First", items.get(0).getTitle());
        assertTrue(items.get(0).isPost());
        assertFalse(items.get(0).isImage());
        assertTrue(items.get(1).isImage());
        assertTrue(items.get(2).isVideo());
    }
}
