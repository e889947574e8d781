/*
 * Holds only the activity: each completed flip dismisses that activity's bottom sheet.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity2
import flipboard.gui.FlipComposeView

/**
 * Closes the flip sheet of the activity once the flip is done.
 */
class SheetCloseListener(private val activity: FlipboardActivity2) : FlipComposeView.FlipDoneListener {
    override fun onFlipDone() {
        activity.bottomSheet.dismissSheet()
    }
}
