/*
 * Drives simple property animations from one shared background thread that ticks about 30 times a
 * second and applies each frame on the UI thread through FlipboardManager. A subclass supplies
 * applyProgress and may extend prepare. start2 runs prepare, which drops any queued animator of
 * the same class on the same target, and then queues this one with its start time. Each tick turns
 * elapsed time into a progress from 0 to 1, applies it and drops finished animators. The thread
 * sleeps while the queue is empty and is woken by addAnimator.
 */
package flipboard.util;

import android.graphics.Rect;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;

import flipboard.service.FlipboardManager;

public abstract class FlipAnimator {

    // Empty insets, used when no clip bounds are given
    static final Rect tempRect = new Rect();
    /**
     * Created and started when the class loads, so every animator in the process shares this one
     * thread.
     */
    private static AnimatorThread animatorThread = new AnimatorThread();

    /**
     * Compared by reference in removeAnimator to find animators that would fight over the same
     * object.
     */
    Object target;
    final int duration;
    /**
     * Set by addAnimator, which throws if it is already set, so one instance cannot be queued
     * twice.
     */
    boolean running;
    /**
     * Wall-clock milliseconds at queueing; progress is measured from here.
     */
    long startTime;

    FlipAnimator(Object target, int duration) {
        this.target = target;
        this.duration = duration;
    }

    /**
     * prepare runs before queueing, so an earlier animator of the same class on the same target is
     * removed before this one is added.
     */
    public final void start2() {
        prepare();
        animatorThread.addAnimator(this);
    }

    abstract void applyProgress(float progress);

    protected void prepare() {
        animatorThread.removeAnimator(this);
    }

    static final class AnimatorThread extends Thread {
        final ArrayList<FlipAnimator> animators = new ArrayList<FlipAnimator>();

        AnimatorThread() {
            super("FLAnimatorThread");
            start();
        }

        /**
         * Walks backwards so removing an entry does not skip the next one. A match needs the same
         * target instance and exactly the same class, so a ScaleAnimator and a BoundsAnimator on
         * one view both keep running.
         */
        final synchronized void removeAnimator(FlipAnimator animator) {
            int size = animators.size();
            for (int i = size - 1; i >= 0; i--) {
                FlipAnimator existingAnimator = animators.get(i);
                if (existingAnimator.target == animator.target && existingAnimator.getClass() == animator.getClass()) {
                    animators.remove(i);
                }
            }
        }

        final synchronized void addAnimator(final FlipAnimator animator) {
            if (animator.running) {
                throw new IllegalStateException("animation " + animator + " already running");
            }
            animator.running = true;
            animator.startTime = System.currentTimeMillis();
            animators.add(animator);
            // Wakes run() whether it is waiting on an empty queue or between frames.
            notify();
        }

        @Override
        public final void run() {
            long frameTime = System.currentTimeMillis();
            // Integer division gives 33 ms per frame.
            int dt = 1000 / 30;
            try {
                while (true) {
                    // Copied to a final local so the UI-thread runnable sees this tick's time.
                    final long frameTime2 = frameTime;
                    FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            for (int i = animators.size() - 1; i >= 0; i--) {
                                FlipAnimator animator = animators.get(i);
                                float progress;
                                // A zero duration would divide by zero, so such an animator
                                // finishes on its first frame.
                                if (animator.duration == 0) {
                                    progress = 1;
                                } else {
                                    progress = (frameTime2 - animator.startTime) / (float) animator.duration;
                                }
                                // Snaps nearly finished animations to their end value and keeps
                                // late frames from passing 1: with a 300 ms duration, a frame at
                                // 295 ms gives 0.983 and is applied as 1.
                                if (progress > 0.98f) {
                                    progress = 1;
                                }
                                try {
                                    animator.applyProgress(progress);
                                } catch (Throwable t) {
                                    Logger2.main.error("error in animation: %-E", t);
                                    // A throwing animator is logged and treated as finished, so it
                                    // is removed rather than failing on every frame.
                                    progress = 1;
                                }
                                if (progress >= 1f) {
                                    animators.remove(i);
                                }
                            }
                        }
                    });

                    try {
                        synchronized (this) {
                            // With nothing queued the thread blocks until addAnimator notifies;
                            // otherwise it waits out the rest of the 33 ms slot, or not at all if
                            // the last frame ran long.
                            if (animators.size() == 0) {
                                wait();
                                frameTime = System.currentTimeMillis();
                            } else {
                                long nextFrameTime = frameTime + dt;
                                frameTime = System.currentTimeMillis();
                                if (nextFrameTime > frameTime) {
                                    wait(nextFrameTime - frameTime);
                                }
                            }
                        }
                    } catch (InterruptedException ex) {
                        // An interrupt is the only way out of the loop and ends the thread.
                        break;
                    }
                }
            } finally {
                Logger2.main.debug("animator thread exiting!");
            }
        }
    }

    public interface Scalable {
        public float getScale();

        public void setScale(float scale);
    }

    public static final class ScaleAnimator extends FlipAnimator {
        final float startScale;
        final Scalable target2;
        final float endScale;

        public ScaleAnimator(Scalable target, float endScale, int duration) {
            super(target, duration);
            target2 = target;
            // Read once here, so the animation runs from the scale the target had at construction.
            startScale = target.getScale();
            this.endScale = endScale;
            // Constructing the animator starts it.
            start2();
        }

        @Override
        protected final void applyProgress(float progress) {
            // Linear interpolation: from 1 to 2 at progress 0.5 sets 1.5.
            target2.setScale(startScale + (endScale - startScale) * progress);
        }
    }

    public static final class BoundsAnimator extends FlipAnimator {
        final View view;
        final Rect endBounds;
        final Rect startBounds;
        final Runnable endAction;
        final Rect clipBounds;
        final int startWidth, startHeight;

        public BoundsAnimator(View view, int duration, Rect endBounds, Rect clipBounds, Runnable endAction) {
            super(view, duration);
            this.view = view;
            this.clipBounds = clipBounds == null ? tempRect : clipBounds;
            this.endAction = endAction;
            this.endBounds = endBounds;

            // Current layout bounds, read before prepare moves the view.
            startBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());

            // Size is only recorded for Scalable views; a zero startWidth later tells
            // applyProgress to skip the scale padding.
            if (view instanceof Scalable) {
                startWidth = startBounds.right - startBounds.left;
                startHeight = startBounds.bottom - startBounds.top;
            } else {
                startWidth = startHeight = 0;
            }
            // Must stay last, because prepare, called from start2, reads view, startBounds and
            // endBounds, which are assigned above.
            start2();
        }

        @Override
        protected final void prepare() {
            super.prepare();
            // The view is laid out at its final bounds at once, and the TranslateAnimation starts
            // at the old offset and slides to zero, so the move is only visual. Going from left 0
            // to left 100, the animation starts at x -100.
            view.layout(endBounds.left, endBounds.top, endBounds.right, endBounds.bottom);
            final Animation animation = new TranslateAnimation(startBounds.left - endBounds.left, 0, startBounds.top - endBounds.top, 0);
            animation.setDuration(duration);
            view.startAnimation(animation);
            // Clear the animation ourselves once the duration has passed, then run the end action
            FlipboardManager.getInstance().postDelayed(duration, new Runnable() {
                @Override
                public final void run() {
                    // Clears only if no other animation has replaced this one on the view in the
                    // meantime.
                    if (view.getAnimation() == animation) {
                        view.clearAnimation();
                    }
                    if (endAction != null) {
                        endAction.run();
                    }
                }
            });
        }

        @Override
        protected final void applyProgress(float progress) {
            // Interpolated position of the moving image: from left 0 to left 100 at progress 0.25
            // gives 25.
            final int left = startBounds.left + (int) ((endBounds.left - startBounds.left) * progress);
            final int top = startBounds.top + (int) ((endBounds.top - startBounds.top) * progress);
            View parent = (View) view.getParent();
            // A detached view has nothing to invalidate.
            if (parent == null) {
                return;
            }
            if (startWidth > 0) {
                float scale = ((Scalable) view).getScale();
                // A Scalable view drawn above scale 1 spills past its bounds, so the dirty
                // rectangle grows by its scaled size on every side: startWidth 100 at scale 1.5
                // adds 150 pixels to the left and to the right.
                if (scale > 1f) {
                    int extraWidth = (int) (startWidth * scale + 0.5f);
                    int extraHeight = (int) (scale * startHeight + 0.5f);
                    parent.invalidate(left - clipBounds.left - extraWidth, top - clipBounds.top - extraHeight, left + startWidth + clipBounds.right + extraWidth, extraHeight + (top + startHeight + clipBounds.bottom));
                    return;
                }
            }
            // Dirty area is the view's current size at the interpolated spot, widened by the clip
            // insets.
            parent.invalidate(left - clipBounds.left, top - clipBounds.top, left + view.getWidth() + clipBounds.right, top + view.getHeight() + clipBounds.bottom);
        }
    }

}
