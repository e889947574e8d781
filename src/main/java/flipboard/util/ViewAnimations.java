/*
 * Animates a view's layout bounds between two rectangles by calling layout() on every frame of a
 * 0-to-1 ValueAnimator. Constructing a RectAnimator starts the animation at once.
 */
package flipboard.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.View;

/** Animations of a view's bounds. */
public final class ViewAnimations {

    private ViewAnimations() {
    }

    /**
     * Moves and resizes a view from one rectangle (its current bounds when none is given) to
     * another over the given time, then runs the callback, if any.
     */
    public static final class RectAnimator implements ValueAnimator.AnimatorUpdateListener {
        private final View view;
        private final Rect from;
        private final Rect to;

        public RectAnimator(View view, int msec, Rect finalRect, Rect currentRect, final Runnable onDone) {
            this.view = view;
            // Both rectangles are copied, so later changes to the caller's Rect objects do not
            // move the animation.
            this.to = new Rect(finalRect);
            this.from = currentRect != null ? new Rect(currentRect) : new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(msec);
            animator.addUpdateListener(this);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // This also runs after a cancel, because ValueAnimator calls onAnimationEnd
                    // when cancelled.
                    if (onDone != null) {
                        onDone.run();
                    }
                }
            });
            animator.start();
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float f = (Float) animation.getAnimatedValue();
            // Bounds set through layout() hold only until the parent's next layout pass.
            view.layout(step(from.left, to.left, f), step(from.top, to.top, f), step(from.right, to.right, f), step(from.bottom, to.bottom, f));
        }

        private static int step(int start, int end, float fraction) {
            // A linear blend rounded to whole pixels: 10 to 30 at fraction 0.25 gives 15, and 10
            // to 13 at 0.5 gives round(11.5) = 12.
            return Math.round(start + (end - start) * fraction);
        }
    }
}
