/*
 * Click handler that replaces an open action sheet with a new one holding the section's actions,
 * logged as coming from the overflow menu.
 */
package flipboard.gui.board

import android.view.View
import flipboard.activities.FlipboardActivity2
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet

class OverflowMenuClickListener(
        private val popup: ActionSheet,
        private val activity: FlipboardActivity2,
        private val section: Section,
        private val navFrom: String
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The old sheet is dismissed first so only the new menu stays on screen.
        popup.dialog.dismiss()
        val menu = ActionSheet.create(activity)
        populateSectionActions(menu, activity, section, UsageEvent.MethodEventData.overflow_menu, navFrom)
        menu.show()
    }
}
