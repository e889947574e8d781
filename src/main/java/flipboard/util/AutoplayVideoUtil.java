/*
 * Reads the autoplay setting from the global shared preferences on every call, so a change applies
 * at once; a missing value means true.
 */
package flipboard.util;

import flipboard.service.GlobalPrefs;

/**
 * Whether videos in feeds may start playing by themselves: the "Autoplay videos in feeds"
 * setting, on by default.
 */
public final class AutoplayVideoUtil {

    private AutoplayVideoUtil() {
    }

    public static boolean isAutoplayEnabled() {
        return GlobalPrefs.getGlobalSharedPrefs().getBoolean("pref_key_autoplay_video_in_feeds", true);
    }
}
