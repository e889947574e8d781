package flipboard.gui.actionbar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import flipboard.activities.FlipboardActivity2;
import flipboard.app.R;
import flipboard.app.Readers;
import flipboard.model.FeedItem;
import flipboard.service.Section;

/** The item menu of the toolbar over an item. */
@RunWith(RobolectricTestRunner.class)
public class FLToolbarTest {

    @Test
    public void markUnreadIsOfferedForAReadItemOfAReadTrackingServiceAndClearsItsReadState() throws Exception {
        FlipboardActivity2 screen = Readers.signUp("m-unread@example.com");
        Section section = Readers.feed("flipboard/source%2Fdaily-example");
        FeedItem item = section.getItems().get(0);
        item.setCanRead(true); // an item of a feed whose service tracks reading

        FLToolbar unreadItemBar = new FLToolbar(screen);
        unreadItemBar.setupItemMenu(section, item, false, item, "test", true);
        assertNull(unreadItemBar.getMenu().findItem(R.id.menu_mark_unread));

        item.setRead(true);
        FLToolbar readItemBar = new FLToolbar(screen);
        readItemBar.setupItemMenu(section, item, false, item, "test", true);
        assertNotNull(readItemBar.getMenu().findItem(R.id.menu_mark_unread));
        readItemBar.getMenu().performIdentifierAction(R.id.menu_mark_unread, 0);
        assertFalse(item.isRead());
    }
}
