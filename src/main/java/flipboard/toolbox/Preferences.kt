/*
 * Makes a Boolean delegate over these shared preferences; an unset key reads as false.
 */
package flipboard.toolbox

import android.content.SharedPreferences

fun SharedPreferences.booleanPreference(): Preference2<Boolean> = SharedPreference(
        sharedPreferences = this,
        defaultValue = false,
        get = SharedPreferences::getBoolean,
        set = SharedPreferences.Editor::putBoolean
)
