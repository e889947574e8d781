@file:JvmName("GlobalPrefs")

package flipboard.service

import android.content.SharedPreferences

/**
 * The "flipboard_settings" preferences are opened once, on first access, using the app context
 * with mode 0 (private).
 */
val globalSharedPrefs: SharedPreferences by lazy {
    FlipboardManager.instance.appContext.getSharedPreferences("flipboard_settings", 0)
}
