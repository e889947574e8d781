/*
 * Signs up a new reader, adds a favourite section, loads that section's feed, fetches an item's
 * social activity and likes the item. It then polls the server's commentary until the like is
 * counted. Each step needs the previous one's result: the like needs the item's activity, which
 * needs the loaded feed.
 */
package flipboard.service;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import flipboard.activities.FlipboardActivity2;
import flipboard.app.Readers;
import flipboard.io.FavoritesRepository;
import flipboard.model.FeedItem;
import flipboard.util.SocialActions;
import kotlin.Unit;

/** The app's own client (FlapNetwork, FlapApi) against the server replacement the test app points it at. */
@RunWith(RobolectricTestRunner.class)
public class FlapClientTest {

    @Test
    public void signUpFollowASectionReadItsFeedAndLikeAnItem() throws Exception {
        // A new account, signed up from the first launch screen of a fresh install.
        FlipboardActivity2 screen = Readers.signUp("reader@example.com");
        FlipboardManager manager = FlipboardManager.getInstance();
        // Sign-up must leave a real account, not an account-less user.
        assertFalse(manager.getUser().hasNoFlipboardAccount());

        Section section = new Section("flipboard/topic%2Fscience", "topic", "Science", "flipboard", null, false);
        FavoritesRepository.INSTANCE.reloadFavorites().toBlocking().first(); // as the home screen loads them
        FavoritesRepository.INSTANCE.addFavorite2(section, "test").toBlocking().first();
        // Read back as home reads it, until it shows the add: a screen left open by an earlier test may still keep a list read before it.
        awaitTrue(() -> {
            List<Section> favorites = FavoritesRepository.INSTANCE.reloadFavorites().toBlocking().first();
            return !favorites.isEmpty() && "flipboard/topic%2Fscience".equals(favorites.get(favorites.size() - 1).tocSection.getRemoteid());
        });

        SectionUpdater.refreshSection(section, true);
        // Items can arrive while the refresh is still running, so the wait needs both items and
        // the updating flag cleared.
        awaitTrue(() -> !section.getItems().isEmpty() && !section.updating.get());
        FeedItem item = section.getItems().get(0);

        // The item's social activity comes in as its page is shown; then it can be liked.
        manager.getActivityCache().fetchActivities(ActivityCache.mapActivityItems(section.getItems()));
        // An expiry above zero shows that this item's activity has been fetched.
        awaitTrue(() -> item.getActivityExpires() > 0);
        SocialActions.toggleLikeOnItem(screen, section, item, item, "test");
        // The liked state is set locally at once, before the server answers.
        assertTrue(item.isLiked());
        // The server counts the like: the app reads the item's commentary again until it shows.
        final AtomicInteger likes = new AtomicInteger(0); // the count last read, -1 while a read is out
        awaitTrue(() -> {
            // A read starts only when none is out and the last count was zero. The first poll
            // swaps 0 for -1 and fetches; a reply of 0 sets it back so the next poll fetches
            // again; a reply of 1 ends the wait.
            if (likes.compareAndSet(0, -1)) {
                manager.fetchCommentary(Collections.singletonList(item.getFlipboardSocialActivityId()), result -> {
                    // The first commentary item is the one for the single id asked for.
                    likes.set(result.items.get(0).likeCount);
                    return Unit.INSTANCE;
                });
            }
            return likes.get() == 1;
        });
    }
}
