package flipboard.util;

import android.app.Activity;

import com.google.android.youtube.player.YouTubePlayerSupportFragment;

/**
 * The YouTube player screen's log and its player fragment.
 */
public final class LogFactory {

    public static final Logger2 log = Logger2.getLogger("youtube");

    private LogFactory() {
    }

    public static YouTubePlayerSupportFragment createPlayerFragment(Activity activity) {
        return YouTubePlayerSupportFragment.newInstance();
    }
}
