/*
 * Holds the shared "youtube" logger and builds YouTube player fragments whose initialization
 * outcome is reported back to the requesting activity.
 */
package flipboard.util;

import android.app.Activity;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

/**
 * The YouTube player screen's log and its player fragment.
 */
public final class LogFactory {

    public static final Logger2 log = Logger2.getLogger("youtube");

    private LogFactory() {
    }

    /** A player fragment initialized for the activity, which hears of the player or of its failure. */
    public static YouTubePlayerSupportFragment createPlayerFragment(Activity activity) {
        YouTubePlayerSupportFragment fragment = YouTubePlayerSupportFragment.newInstance();
        // The activity must implement YouTubePlayer.OnInitializedListener; any other activity
        // makes this cast throw ClassCastException before the fragment is returned.
        fragment.initialize("YOUR_YOUTUBE_DEVELOPER_KEY", (YouTubePlayer.OnInitializedListener) activity);
        return fragment;
    }
}
