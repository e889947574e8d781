package flipboard.gui.actionbar;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import flipboard.activities.FlipboardActivity2;
import flipboard.app.R;
import flipboard.app.Readers;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.util.FlipboardIntents;

/** The item menu of the toolbar over an item. */
@RunWith(RobolectricTestRunner.class)
public class FLToolbarTest {

    /** The item as the server now sends it in its section's feed to the user. */
    private static FeedItem fromServer(String sectionId, String itemId) throws Exception {
        for (FeedItem item : Readers.feed(sectionId).getItems()) {
            if (item.getId().equals(itemId)) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void anOpenedItemIsReadAndMarkUnreadMakesItUnreadAgainOnTheServer() throws Exception {
        FlipboardActivity2 screen = Readers.signUp("m-unread@example.com");
        String sid = "flipboard/source%2Fdaily-example";
        Section section = Readers.feed(sid);
        FeedItem item = section.getItems().get(0);
        FLToolbar unreadItemBar = new FLToolbar(screen);
        unreadItemBar.setupItemMenu(section, item, false, item, "test", true);
        assertNull(unreadItemBar.getMenu().findItem(R.id.menu_mark_unread));

        FlipboardIntents.openItem(screen, item, section, "test"); // the user opens it in the reader
        assertTrue(item.isRead());
        awaitTrue(() -> fromServer(sid, item.getId()).isRead());
        FLToolbar readItemBar = new FLToolbar(screen);
        readItemBar.setupItemMenu(section, item, false, item, "test", true);
        assertNotNull(readItemBar.getMenu().findItem(R.id.menu_mark_unread));
        readItemBar.getMenu().performIdentifierAction(R.id.menu_mark_unread, 0);
        assertFalse(item.isRead());
        awaitTrue(() -> !fromServer(sid, item.getId()).isRead());
    }
}
