/*
 * Shrinks and shifts the full-screen view behind a bottom sheet as the sheet is dragged, on
 * devices where isTablet2 is false.
 */
package flipboard.gui;

import android.support.v4.content.ContextCompat;
import android.view.View;

import com.flipboard.bottomsheet.BottomSheetLayout;

import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.DisplayUtil;

public final class ScaleBottomSheetListener extends com.flipboard.bottomsheet.BaseViewTransformer {
    private static final float MIN_SCALE = 0.9f;
    private static final float MAX_TRANSLATE_Y_DP = 20.0f;

    @Override
    public final void transformView(float swipeProgress, float peekSheetTranslationY, BottomSheetLayout bottomSheet, View fullScreenView) {
        if (!FlipboardManager.getInstance().isTablet2()) {
            // Progress is the swipe as a fraction of the peek height, capped at 1, so dragging
            // past the peek point changes nothing further. The scale runs from 1 down to
            // MIN_SCALE; halfway gives 0.95.
            float progress = Math.min(swipeProgress / peekSheetTranslationY, 1.0f);
            float scale = (1.0f - progress) + (MIN_SCALE * progress);
            fullScreenView.setScaleX(scale);
            fullScreenView.setScaleY(scale);
            float progress2;
            // At rest or fully open, the dark background is cleared and the layer type is set to 0
            // (LAYER_TYPE_NONE). While the sheet moves, the background is gray and the layer type
            // is 2 (LAYER_TYPE_HARDWARE).
            if (swipeProgress == 0.0f || swipeProgress == ((float) bottomSheet.getHeight())) {
                bottomSheet.setBackgroundColor(0);
                DisplayUtil.setLayerType(fullScreenView, 0);
            } else {
                bottomSheet.setBackgroundColor(ContextCompat.getColor(fullScreenView.getContext(), R.color.gray_dark));
                DisplayUtil.setLayerType(fullScreenView, 2);
            }
            // With the default centre pivot, scaling lowers the top edge by half the lost height,
            // and this offset lifts it back. For example, height 1000 at scale 0.95 gives -25 px.
            // Up to 20 dp of downward shift is then added in proportion to progress.
            progress2 = (-fullScreenView.getHeight() * (1.0f - scale)) / 2.0f;
            float translationY = MAX_TRANSLATE_Y_DP * progress;
            float density = fullScreenView.getContext().getResources().getDisplayMetrics().density;
            fullScreenView.setTranslationY(progress2 + (translationY * density));
        }
    }
}
