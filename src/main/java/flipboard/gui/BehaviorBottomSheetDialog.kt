/*
 * Bottom sheet dialog that exposes its sheet's BottomSheetBehavior and keeps the behavior's
 * hideable flag equal to the last value passed to setHideable, even when setCancelable is called
 * afterwards.
 */
package flipboard.gui

import android.content.Context
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.view.View

class BehaviorBottomSheetDialog(context: Context) : BottomSheetDialog(context) {
    private var cancelable: Boolean = true
    /**
     * Lazy, so the sheet view is looked up on first use rather than when the dialog is
     * constructed.
     */
    val bottomSheetBehavior by lazy {
        BottomSheetBehavior.from<View>(findViewById(android.support.design.R.id.design_bottom_sheet))
    }

    fun setHideable(hideable: Boolean) {
        cancelable = hideable
        bottomSheetBehavior.setHideable(hideable)
    }

    override fun setCancelable(cancelable: Boolean) {
        super.setCancelable(cancelable)
        // keep the hideable state chosen through setHideable
        bottomSheetBehavior.setHideable(this.cancelable)
    }
}
