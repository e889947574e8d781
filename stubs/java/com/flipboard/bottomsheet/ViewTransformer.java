// Stand-in for the bottom sheet library's com.flipboard.bottomsheet.ViewTransformer (not served by any registry):
// moves or scales views while the sheet is dragged.
package com.flipboard.bottomsheet;

import android.view.View;

/**
 * BottomSheetLayout passes its first child, which is the content view once one is set, as the view
 * to transform.
 */
public interface ViewTransformer {
    /**
     * Called whenever the sheet moves. translation is how far the sheet is raised, maxTranslation
     * how far it can go.
     */
    void transformView(float translation, float maxTranslation, BottomSheetLayout parent, View view);
}
