/*
 * ViewTransformer the sheet calls on every move. It derives one progress value from the sheet's
 * translation. From that value it interpolates the preview's translation and scale, the other
 * views' alpha, and the background colour.
 */
package flipboard.util

import android.animation.ArgbEvaluator
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.ViewTransformer

/**
 * Moves the previewed item into the sheet area while the flip sheet opens: at full opening it is
 * translated by (dX, dY) and scaled by scale, the other views fade out, and the background under
 * the item blends from its start colour to the end colour. Everything is in proportion to how far
 * the sheet is open.
 */
class SheetSlideCallback(private val viewForItemPreview: View,
                         private val dX: Float,
                         private val dY: Float,
                         private val scale: Float,
                         private val childViewsToAnimate: List<View>,
                         private val backgroundDrawable: ColorDrawable,
                         private val colorEvaluator: ArgbEvaluator,
                         private val backgroundFromColor: Int,
                         private val backgroundToColor: Int) : ViewTransformer {
    override fun transformView(translation: Float, maxTranslation: Float, parent: BottomSheetLayout, view: View) {
        // Example: translation 300 of max 600 gives 0.5. Values past the max clamp to 1, and a
        // zero max counts as fully open.
        val progress = if (maxTranslation > 0) Math.min(1f, translation / maxTranslation) else 1f
        viewForItemPreview.translationX = dX * progress
        viewForItemPreview.translationY = dY * progress
        // Example: scale 0.6 at progress 0.5 gives 1 + (−0.4 × 0.5) = 0.8.
        val currentScale = 1f + (scale - 1f) * progress
        viewForItemPreview.scaleX = currentScale
        viewForItemPreview.scaleY = currentScale
        for (child in childViewsToAnimate) {
            child.alpha = 1f - progress
        }
        // ArgbEvaluator returns an Object, so the blended colour is cast back to Int.
        backgroundDrawable.color = colorEvaluator.evaluate(progress, backgroundFromColor, backgroundToColor) as Int
    }
}
