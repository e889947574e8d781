package flipboard.util;

import flipboard.service.FlipboardManager;

/**
 * Writes single values to the app's preferences (where the onboarding state is kept).
 */
public final class PrefUtil {

    private PrefUtil() {
    }

    public static void putInt(String key, int value) {
        FlipboardManager.getInstance().getPreferences().edit().putInt(key, value).apply();
    }
}
