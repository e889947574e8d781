/*
 * Moves the view behind the sheet upward by a fixed fraction of the sheet's translation.
 */
package flipboard.gui;

import android.view.View;

import com.flipboard.bottomsheet.BaseViewTransformer;
import com.flipboard.bottomsheet.BottomSheetLayout;

/**
 * The default way the screen behind a bottom sheet follows the sheet: the content moves up by a
 * quarter of the sheet's rise (a parallax), and is back in place when the sheet is gone.
 */
public class SheetViewTransformer extends BaseViewTransformer {

    private static final float PARALLAX = 0.25f;

    @Override
    public void transformView(float translation, float maxTranslation, BottomSheetLayout parent, View view) {
        // Example: a sheet risen 400 px moves the view up 100 px; a translation of 0 puts it back
        // at 0.
        view.setTranslationY(-translation * PARALLAX);
    }
}
