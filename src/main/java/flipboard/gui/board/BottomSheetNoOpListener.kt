/*
 * Provides a bottom-sheet view transformer whose transformView ignores every translation, so the
 * given view is never changed.
 */
package flipboard.gui.board

import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.BaseViewTransformer

class BottomSheetNoOpListener : BaseViewTransformer() {
    override fun transformView(translation: Float, translationRatio: Float, bottomSheetLayout: BottomSheetLayout, v: View) {}
}
