/*
 * A function object that reads a Long preference by passing the key and default straight to
 * SharedPreferences.getLong.
 */
package flipboard.toolbox

import android.content.SharedPreferences

/**
 * Reads a Long preference for [SharedPreference], as [SharedPreferences.getLong] does.
 */
class LongGetter : (SharedPreferences, String?, Long) -> Long {
    override fun invoke(prefs: SharedPreferences, key: String?, defaultValue: Long): Long =
            prefs.getLong(key, defaultValue)
}
