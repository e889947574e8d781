/*
 * State listener that hides the keyboard whenever the sheet is not expanded. On the first hidden
 * state it restores the preview's background and unregisters itself.
 */
package flipboard.util

import android.graphics.drawable.Drawable
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.FlipboardActivity2
import flipboard.toolbox.DisplayUtil

/**
 * Watches the flip sheet: the keyboard is hidden whenever the sheet leaves the expanded state, and
 * once the sheet is hidden the previewed item gets its own background back and the listener
 * removes itself.
 */
class SheetStateListener(private val activity: FlipboardActivity2,
                         private val viewForItemPreview: View?,
                         private val originalBackground: Drawable?) : BottomSheetLayout.OnSheetStateChangeListener {
    override fun onSheetStateChanged(state: BottomSheetLayout.State) {
        if (state != BottomSheetLayout.State.EXPANDED) {
            // Runs for every non-expanded state, so collapsing the sheet while typing also closes
            // the keyboard.
            DisplayUtil.hideSoftKeyboard(activity)
        }
        if (state == BottomSheetLayout.State.HIDDEN) {
            // A null preview view skips the restore, but the listener still unregisters.
            viewForItemPreview?.background = originalBackground
            activity.bottomSheet.removeOnSheetStateChangeListener(this)
        }
    }
}
