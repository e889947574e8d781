/*
 * Finishes the link preview cross-fade. updateLinkPreview starts a fade-out with this listener
 * attached. When the fade-out ends, the new link text is set and faded back in over 700 ms. The
 * start and repeat callbacks do nothing.
 */
package flipboard.activities;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import flipboard.gui.FLTextView;

final class LinkPreviewAnimationListener implements Animation.AnimationListener {
    final ComposeFragment fragment;
    final FLTextView linkView;
    final String link;

    LinkPreviewAnimationListener(ComposeFragment fragment, FLTextView view, String link) {
        this.fragment = fragment;
        this.linkView = view;
        this.link = link;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(700);
        fadeIn.setFillAfter(true);
        // The text is swapped only now, while fillAfter keeps the view fully transparent, so the
        // old link never visibly changes in place.
        linkView.setText(link);
        linkView.startAnimation(fadeIn);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
