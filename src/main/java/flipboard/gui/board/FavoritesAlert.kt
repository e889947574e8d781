/*
 * Shows an alert saying the favorites are full, with the limit filled into its message, and offers
 * to open the favorites reorder screen or close the alert.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity2
import flipboard.app.R
import flipboard.gui.SimpleAlertDialog
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.usage.UsageEvent

fun showFavoritesFullAlert(activity: FlipboardActivity2, limit: String?) {
    val title = activity.getString(R.string.favorites_full_alert_title)
    val message = StringFormatter.format(activity.getString(R.string.favorites_full_alert_message_format), limit)
    val dialog = SimpleAlertDialog.create(activity, title, message)

    dialog.addButton(R.string.favorites_full_edit_home_button_title) {
        // Tapping the edit button opens the favorites reorder screen, marked with the
        // favorites_full method.
        FavoritesReorderController(activity, null, UsageEvent.MethodEventData.favorites_full).show()
    }

    dialog.addCancelButton(R.string.not_now_button)

    dialog.show()
}
