/*
 * Dismissal hook that undoes every property SheetSlideCallback changes on the preview and the
 * views around it, except the background colour.
 */
package flipboard.util

import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import flipboard.activities.FlipboardActivity2

/**
 * Puts the page back once the flip sheet is dismissed: the previewed item and the views around it
 * return to their place, size and normal layer, the
 * sheet peeks by default again, and the listener removes itself.
 */
class SheetHiddenListener(private val activity: FlipboardActivity2,
                          private val viewForItemPreview: View,
                          private val childViewsToAnimate: List<View>) : OnSheetDismissedListener {
    override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
        // Resets to identity values rather than stored ones, so the views are assumed to have
        // started untranslated and unscaled.
        viewForItemPreview.translationX = 0f
        viewForItemPreview.translationY = 0f
        viewForItemPreview.scaleX = 1f
        viewForItemPreview.scaleY = 1f
        for (view in childViewsToAnimate) {
            view.alpha = 1f
            // Every view gets layer type none, whatever it had before the sheet opened.
            view.setLayerType(View.LAYER_TYPE_NONE, null)
        }
        bottomSheetLayout.setPeekSheetTranslation(-1f)
        // Removing itself makes the listener one-shot; the next sheet needs a new one.
        bottomSheetLayout.removeOnSheetDismissedListener(this)
    }
}
