/*
 * Focus hook that expands the activity's bottom sheet each time the flip compose view reports its
 * comment field focused.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity2
import flipboard.gui.FlipComposeView

/**
 * Opens the flip sheet fully when its comment field takes the focus, so the keyboard does not
 * cover it.
 */
class SheetOpenListener(private val activity: FlipboardActivity2) : FlipComposeView.CommentaryFocusListener {
    override fun onCommentaryFocused() {
        activity.bottomSheet.expandSheet()
    }
}
