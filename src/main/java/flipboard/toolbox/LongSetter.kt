/*
 * The write-side partner of LongGetter: it puts the Long into the given editor and returns that
 * editor, so the caller still has to apply or commit.
 */
package flipboard.toolbox

import android.content.SharedPreferences

/**
 * Writes a Long preference for [SharedPreference], as [SharedPreferences.Editor.putLong] does.
 */
class LongSetter : (SharedPreferences.Editor, String, Long) -> SharedPreferences.Editor {
    override fun invoke(editor: SharedPreferences.Editor, key: String, value: Long): SharedPreferences.Editor =
            editor.putLong(key, value)
}
