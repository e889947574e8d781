package flipboard.gui.board

import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.a_2

/**
 * Listener whose callback does nothing, for places that require a listener but need no reaction.
 */
class BottomSheetNoOpListener : a_2() {
    override fun a(translation: Float, translationRatio: Float, bottomSheetLayout: BottomSheetLayout, v: View) {}
}
