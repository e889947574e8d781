@file:JvmName("GlobalPrefs")

package flipboard.service

import android.content.SharedPreferences

/**
 * The "flipboard_settings" preferences are opened once, on first access, using the app context
 * with mode 0 (private); receivers created before the core (the widget providers) may read them.
 */
val globalSharedPrefs: SharedPreferences by lazy {
    flipboard.app.FlipboardApplication.getInstance().getSharedPreferences("flipboard_settings", 0)
}
