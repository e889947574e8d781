/*
 * Checks the two ways a video is played: a feed's video item opens VideoActivity with the item's
 * video in a VideoView, and a YouTube link opens YouTubePlayerActivity, which shows an error toast
 * when the player service is absent. Both tests start the app through Screens.launch, catch the
 * intent the app fires, and then drive the target activity by hand with Robolectric, because a
 * recorded start does not run the activity.
 */
package flipboard.activities;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import flipboard.app.R;
import flipboard.app.Screens;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;
import flipboard.util.FlipboardIntents;
import flipboard.util.VideoPlayer;

/** Watching a video item of a feed. */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    @Test
    public void aVideoItemPlaysItsVideoInThePlayer() throws Exception {
        Activity screen = Screens.launch();
        Section section = new Section("flipboard/topic%2Ftechnology", "topic", "Technology", "flipboard", null, false);
        SectionUpdater.refreshSectionWithLimit(section, 2); // its newest two: a story and a video
        // Both conditions are needed: items can be present while the refresh is still running, and
        // the test must not read a list that is still changing.
        awaitTrue(() -> !section.getItems().isEmpty() && !section.updating.get());
        // The loop keeps the last video item it meets; if the feed holds no video, video stays
        // null and is passed on as null.
        FeedItem video = null;
        for (FeedItem item : section.getItems()) {
            if (item.isVideo()) {
                video = item;
            }
        }

        FlipboardIntents.openFeedItem(screen, video, "test");
        // The shadow only records started intents, so this takes the intent off that record; the
        // player activity itself is built from it below.
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        // Runs the same lifecycle as Screens.start, but with no check for finishing first; the
        // assertion below makes finishing count as a failure.
        Activity player = Robolectric.buildActivity(VideoActivity.class, play).create().start().postCreate(null).resume().visible().get();
        assertFalse(player.isFinishing());
        VideoView view = find(player.getWindow().getDecorView());
        // The shadow keeps the URI the activity gave the VideoView, so this reads what the player
        // was told to play.
        assertEquals("https://video.example.com/chips.mp4", shadowOf(view).getVideoURIString());
    }

    @Test
    public void aYouTubeLinkOpensThePlayerWhichSaysWhenItCannotPlay() throws Exception {
        FlipboardActivity2 screen = (FlipboardActivity2) Screens.launch();
        // The first argument is a section remote id and the last is a source label, the same
        // "flipboard/topic%2Ftechnology" feed used in the first test.
        VideoPlayer.playVideo(screen, "flipboard/topic%2Ftechnology", "https://www.youtube.com/watch?v=clip12", "detail");
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(YouTubePlayerActivity.class.getName(), play.getComponent().getClassName());
        // setup drives create through visible in one call; the toast is raised during that
        // lifecycle.
        Robolectric.buildActivity(YouTubePlayerActivity.class, play).setup();
        // The player service is missing here: the screen's own message says so.
        assertEquals(screen.getString(R.string.error_player, "SERVICE_MISSING"), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Depth-first search that returns the first VideoView in child order, or null when none is
     * found; unlike Screens.find it does not skip hidden views.
     */
    private static VideoView find(View view) {
        if (view instanceof VideoView) {
            return (VideoView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                VideoView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
