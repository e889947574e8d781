package flipboard.util;

import flipboard.service.GlobalPrefsKt;

/**
 * Writes single values to the app's settings preferences.
 */
public final class PrefUtil {

    private PrefUtil() {
    }

    public static void putInt(String key, int value) {
        GlobalPrefsKt.getGlobalSharedPrefs().edit().putInt(key, value).apply();
    }
}
