/*
 * Drives the item menu that FLToolbar builds through setupItemMenu, against the server. Each test
 * signs up a new reader, loads a feed section and works on its first item. Menu entries are fired
 * through performIdentifierAction. Results are confirmed in the item's local state and in what the
 * server returns, read back through fromServer for read state and through likeCount for likes. The
 * server's effects arrive asynchronously, so each server-side check polls with awaitTrue instead
 * of asserting at once.
 */
package flipboard.gui.actionbar;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import flipboard.activities.ComposeActivity;
import flipboard.activities.FlipboardActivity2;
import flipboard.app.R;
import flipboard.app.Readers;
import flipboard.app.Screens;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FlipboardIntents;
import kotlin.Unit;

/** The item menu of the toolbar over an item. */
@RunWith(RobolectricTestRunner.class)
public class FLToolbarTest {

    /** The item as the server now sends it in its section's feed to the user. */
    private static FeedItem fromServer(String sectionId, String itemId) throws Exception {
        // Each call reloads the section through Readers.feed, so a polling caller sees the
        // server's current copy of the item. It returns null when no item matches the id.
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
        // The menu reflects the item's state when setupItemMenu runs. Here the item is still
        // unread, so no mark-unread entry is offered.
        unreadItemBar.setupItemMenu(section, item, false, item, "test", true);
        assertNull(unreadItemBar.getMenu().findItem(R.id.menu_mark_unread));

        FlipboardIntents.openItem(screen, item, section, "test"); // the user opens it in the reader
        // Opening the item marks the local copy read at once, while the server's copy follows
        // later, hence the wait below.
        assertTrue(item.isRead());
        awaitTrue(() -> fromServer(sid, item.getId()).isRead());
        // A second toolbar is built after reading, so its menu is set up from the item's new read
        // state.
        FLToolbar readItemBar = new FLToolbar(screen);
        readItemBar.setupItemMenu(section, item, false, item, "test", true);
        assertNotNull(readItemBar.getMenu().findItem(R.id.menu_mark_unread));
        readItemBar.getMenu().performIdentifierAction(R.id.menu_mark_unread, 0);
        // Firing the entry clears the local read flag at once; the server's copy is then polled
        // until it is unread too.
        assertFalse(item.isRead());
        awaitTrue(() -> !fromServer(sid, item.getId()).isRead());
    }

    @Test
    public void likeStaysLikedAndASecondPressUnlikes() throws Exception {
        FlipboardActivity2 screen = Readers.signUp("m-reader-like@example.com");
        Section section = Readers.feed("flipboard/source%2Fdaily-example");
        FeedItem item = section.getItems().get(0);
        FLToolbar bar = new FLToolbar(screen);
        bar.setupItemMenu(section, item, false, item, "test", true);

        // Both checks compare against this starting count, so likes already on the item don't
        // matter.
        int others = likeCount(item);

        bar.getMenu().performIdentifierAction(R.id.menu_like, 0);
        awaitTrue(() -> likeCount(item) == others + 1);
        Thread.sleep(500); // the app has handled the server's reply
        assertTrue(item.isLiked());
        // A second press of the same entry unlikes the item, bringing the count back to its
        // starting value.
        bar.getMenu().performIdentifierAction(R.id.menu_like, 0);
        awaitTrue(() -> likeCount(item) == others);
        Thread.sleep(500);
        assertFalse(item.isLiked());
    }

    @Test
    public void theServiceShareEntryPostsARepostWithACommentThroughTheComposeScreen() throws Exception {
        FlipboardActivity2 screen = Readers.signUp("m-reposter@example.com");
        FlipboardManager manager = FlipboardManager.getInstance();
        // The test goes on only once the flipboard config service reports the secondary share
        // title, which the share entry's choices depend on.
        Readers.staticFiles(() -> "Repost with a comment".equals(manager.getConfigService("flipboard").secondaryShareButtonTitle()));
        // The magazine is created first, so the compose screen has a target to post to. Its remote
        // id is kept so the post can be read back.
        String magazine = manager.getFlapClient2().getClient().createMagazine("Weekend plans", "", "public").toBlocking().first().getMagazine().remoteid;
        Section section = Readers.feed("flipboard/source%2Fdaily-example");
        FeedItem item = section.getItems().get(0);
        FLToolbar bar = new FLToolbar(screen);
        bar.setupItemMenu(section, item, false, item, "test", true);
        // The entry is titled Repost even though it opens a list that also offers the comment
        // choice.
        assertEquals("Repost", bar.getMenu().findItem(R.id.menu_share_social).getTitle().toString());

        bar.getMenu().performIdentifierAction(R.id.menu_share_social, 0);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // Repost with a comment
        // The compose intent started by the dialog choice is replayed into a real ComposeActivity,
        // so its screen can be driven.
        Intent compose = shadowOf(screen).getNextStartedActivity();
        ComposeActivity composer = Robolectric.buildActivity(ComposeActivity.class, compose).setup().get();
        awaitTrue(() -> Screens.texts(composer).stream().anyMatch(t -> t.contains("Weekend plans"))); // the post's target
        ((EditText) composer.findViewById(R.id.compose_post)).setText("Worth a visit");
        composer.send(null);
        // The composer finishing after send marks the post as done.
        awaitTrue(composer::isFinishing);

        // The newest item in the magazine must be the repost, carrying the typed caption and the
        // original item's source URL.
        FeedItem post = Readers.feed(magazine).getItems().get(0);
        assertEquals("Worth a visit", post.getCaption());
        assertEquals(item.getSourceURL(), post.getSourceURL());
    }

    /** The item's like count, read again through the app's client as the item's social card does. */
    private static int likeCount(FeedItem item) throws Exception {
        // The value -1 means no reply yet, because a real count is never below zero. awaitTrue
        // waits until the callback overwrites it.
        AtomicInteger likes = new AtomicInteger(-1);
        // The callback returns Unit.INSTANCE because it is a Kotlin function type called from
        // Java.
        FlipboardManager.getInstance().fetchCommentary(Collections.singletonList(item.getFlipboardSocialActivityId()), result -> {
            likes.set(result.items.get(0).likeCount);
            return Unit.INSTANCE;
        });
        awaitTrue(() -> likes.get() >= 0);
        return likes.get();
    }
}
