package flipboard.service

import android.content.SharedPreferences

/** Static access to the app-wide "flipboard_settings" preferences ([globalSharedPrefs]). */
object GlobalPrefs {
    @JvmStatic fun getGlobalSharedPrefs(): SharedPreferences = globalSharedPrefs
    @JvmStatic fun getGlobalSharedPrefs2(): SharedPreferences = globalSharedPrefs
}
