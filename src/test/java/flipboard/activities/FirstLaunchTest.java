/*
 * Robolectric tests of the first launch: a stored referral link opened at start-up, the topic
 * picker reached by an account that has signed up, and the sign-up path that gives a new account
 * its starter sections. Each test first clears the user data and account state on the
 * FlipboardManager singleton, so an account left by an earlier test cannot skip the first-run
 * screens. Both longer tests end in awaitFeed, which refreshes every followed section until the
 * server has given it items. The pager is flipped only by the touch gestures that flipOn builds.
 */
package flipboard.activities;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import flipboard.app.R;
import flipboard.app.Screens;
import flipboard.app.SignIn;
import flipboard.gui.firstrun.FirstLaunchPager;
import flipboard.gui.firstrun.SelectCategoriesGrid;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;

/** J2: the first launch: picking the topics to follow, or signing up first. */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

    @Test
    public void aReferralLinkKeptFromTheInstallOpensAtTheFirstStart() throws Exception {
        FlipboardManager manager = FlipboardManager.getInstance();
        // Both resets come before the activity is built, because the manager from getInstance is
        // the same object in every test.
        manager.clearUserData();
        manager.resetAccountState();
        // The redirect must be in the preferences before LaunchActivity runs its setup, because
        // that is when it reads the key. The two asserts then check that the JSON's result url
        // becomes the data of the started screen, and that the key is removed so the link opens
        // only once.
        manager.getPreferences().edit().putString(LaunchActivity.flipitRedirectKey,
                "{\"success\":true,\"result\":{\"url\":\"https://news.example.org/story\"}}").apply();
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals("https://news.example.org/story", shadowOf(launch).getNextStartedActivity().getDataString());
        assertFalse(manager.getPreferences().contains(LaunchActivity.flipitRedirectKey));
    }

    @Test
    public void theTopicsPickedAreFollowedOnceFlippedPastTheLastPage() throws Exception {
        FlipboardManager manager = FlipboardManager.getInstance();
        manager.clearUserData();
        manager.resetAccountState();
        Activity cover = Screens.launch();
        // An account whose details are done (signed up elsewhere) goes on to the topics.
        SignIn.signUp("first.k1@example.com");
        manager.getPreferences().edit().putBoolean("pref_pending_account_details", false).apply();
        cover.findViewById(R.id.first_launch_cover_continue).performClick();
        Intent next = shadowOf(cover).getNextStartedActivity();
        assertEquals(FirstLaunchCategoryPickerActivity.class.getName(), next.getComponent().getClassName());
        // The intent the cover asked for is passed to the picker, so the picker gets the same
        // extras the app would give it.
        Activity picker = Robolectric.buildActivity(FirstLaunchCategoryPickerActivity.class, next).setup().get();
        FirstLaunchPager pager = (FirstLaunchPager) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // A plain idle runs only the tasks due now, so the clock is moved three seconds ahead for
        // the delayed move off the cover page to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the cover moves on by itself
        assertEquals(FirstLaunchPager.PageType.category_selector, pager.getCurrentPageType());
        SelectCategoriesGrid grid = (SelectCategoriesGrid) pager.getCurrentView();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            String title = ((TextView) tile.findViewById(R.id.first_run_tile_title)).getText().toString();
            // News is clicked here and clicked again just below, so it ends unselected, while
            // Travel and Food & Dining stay picked.
            if (title.equals("Travel") || title.equals("Food & Dining") || title.equals("News")) {
                tile.performClick();
            }
            if (title.equals("News")) {
                tile.performClick(); // picked, then put back
            }
        }

        // A drag of 0.2 of the pager's height is released before the flip threshold, so the picks
        // are not yet applied.
        flipOn(pager, 0.2f); // not far enough
        assertTrue(manager.isFirstLaunch());
        flipOn(pager, 0.9f);
        assertFalse(manager.isFirstLaunch());
        // Only the component is compared, so the extras on the two intents do not affect the
        // result.
        assertEquals(LaunchActivity.createIntent(picker, "firstlaunch").getComponent(), shadowOf(picker).getNextStartedActivity().getComponent());
        // The expected list has no News, because its second click put it back. The picks follow
        // "For you" in grid order.
        assertEquals(Arrays.asList("For you", "Travel", "Food & Dining"), titles(manager.getUser().sections)); // the cover stories first
        for (Section section : manager.getUser().sections) {
            awaitFeed(section);
        }
    }

    @Test
    public void aNewAccountOnAPhoneFollowsTheStarterSectionsEachWithAFeed() throws Exception {
        FlipboardManager manager = FlipboardManager.getInstance();
        manager.clearUserData();
        manager.resetAccountState();
        Activity cover = Screens.launch();
        assertEquals(FirstLaunchCoverActivity.class, cover.getClass());
        cover.findViewById(R.id.first_launch_cover_continue).performClick();
        Intent signUp = shadowOf(cover).getNextStartedActivity();
        assertEquals(AccountLoginActivity.class.getName(), signUp.getComponent().getClassName());
        SignIn.signUp("first.k2@example.com"); // as the sign-up screen does
        // The sign-up result is delivered only after SignIn.signUp has made the account, so the
        // cover handles the result with a signed-in user.
        shadowOf(cover).receiveResult(signUp, Activity.RESULT_OK, new Intent());
        assertFalse(manager.isFirstLaunch());
        // containsAll is used, so further starter sections or a different order do not fail the
        // check.
        assertTrue(titles(manager.getUser().sections).containsAll(Arrays.asList("News", "Technology", "Travel", "Food & Dining", "Science")));
        for (Section section : manager.getUser().sections) {
            awaitFeed(section);
        }
    }

    /**
     * Reads the section's feed until the server has given it items, again (as pull to refresh does) while it comes back
     * empty: "For you" is made of the followed sections, which reach the server with the user state shortly after.
     */
    private static void awaitFeed(Section section) throws Exception {
        // The first refresh is started at once, without waiting for the first poll.
        SectionUpdater.refreshSection(section, true);
        awaitTrue(() -> {
            // A new refresh starts only while the feed is empty and no update is running, so two
            // refreshes never overlap.
            if (section.getItems().isEmpty() && !section.updating.get()) {
                SectionUpdater.refreshSection(section, true);
            }
            // Items must be present and the update must be finished, so the feed is never read in
            // the middle of a refresh.
            return !section.getItems().isEmpty() && !section.updating.get();
        });
    }

    /** Drags the pager from near its bottom towards the next page by the share of its height, and lets go. */
    private static void flipOn(View pager, float share) {
        // Every event shares the same down time, and the event times step by 30 ms, as a real drag
        // would.
        long start = SystemClock.uptimeMillis();
        float x = pager.getWidth() / 2f;
        // The drag starts at 90% of the height and moves upwards. With a height of 1000 and a
        // share of 0.9, y goes from 900 down to 0 in ten steps of 90. With a share of 0.2 it stops
        // at 700.
        float y = pager.getHeight() * 0.9f;
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 30, MotionEvent.ACTION_MOVE, x, y - pager.getHeight() * share * i / 10, 0));
        }
        // The release comes 100 ms after the last move (400 against 300), at the final position,
        // so the pager sees no extra distance.
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start + 400, MotionEvent.ACTION_UP, x, y - pager.getHeight() * share, 0));
        // Idling runs the work the release queued, such as the page change, before the caller
        // makes its checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> titles(List<Section> sections) {
        List<String> titles = new ArrayList<>();
        // The titles keep the order of the sections, which the ordered assertEquals relies on.
        for (Section section : sections) {
            titles.add(section.getTitle());
        }
        return titles;
    }
}
