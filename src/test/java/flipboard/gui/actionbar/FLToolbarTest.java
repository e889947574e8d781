package flipboard.gui.actionbar;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import flipboard.activities.FlipboardActivity2;
import flipboard.app.R;
import flipboard.app.Readers;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import kotlin.Unit;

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

    @Test
    public void likeStaysLikedAndASecondPressUnlikes() throws Exception {
        FlipboardActivity2 screen = Readers.signUp("m-reader-like@example.com");
        Section section = Readers.feed("flipboard/source%2Fdaily-example");
        FeedItem item = section.getItems().get(0);
        FLToolbar bar = new FLToolbar(screen);
        bar.setupItemMenu(section, item, false, item, "test", true);

        int others = likeCount(item);

        bar.getMenu().performIdentifierAction(R.id.menu_like, 0);
        awaitTrue(() -> likeCount(item) == others + 1);
        Thread.sleep(500); // the app has handled the server's reply
        assertTrue(item.isLiked());
        bar.getMenu().performIdentifierAction(R.id.menu_like, 0);
        awaitTrue(() -> likeCount(item) == others);
        Thread.sleep(500);
        assertFalse(item.isLiked());
    }

    /** The item's like count, read again through the app's client as the item's social card does. */
    private static int likeCount(FeedItem item) throws Exception {
        AtomicInteger likes = new AtomicInteger(-1);
        FlipboardManager.getInstance().fetchCommentary(Collections.singletonList(item.getFlipboardSocialActivityId()), result -> {
            likes.set(result.items.get(0).likeCount);
            return Unit.INSTANCE;
        });
        awaitTrue(() -> likes.get() >= 0);
        return likes.get();
    }
}
