/*
 * Holds the running state of one back-swipe gesture. The activity updates the public fields on
 * each move event. The slops and the velocity factor are fixed when the class loads, from
 * SwipeTracker's density. At density 2, a swipe needs 32 px of sideways movement and is cancelled
 * by 48 px of vertical movement.
 */
package flipboard.util;

import android.view.MotionEvent;

/**
 * One touch gesture followed from ACTION_DOWN, to detect the sideways swipe that navigates back:
 * the activity adds up the horizontal (totalDx) and vertical (totalDy) movement, cancels the
 * gesture on too much vertical movement or too slow a swipe, and marks it consumed once it
 * navigated back.
 */
public class GestureTracker extends SwipeTracker {

    /** Vertical movement (px) that cancels a back swipe. */
    public static final float verticalSlop = 24 * density;

    /** Sideways movement (px) before a gesture counts as a swipe. */
    public static final float horizontalSlop = 16 * density;

    /** Turns pixels into density-independent pixels, so the fling speed is the same on any screen. */
    public static final float velocityFactor = 1f / density;

    /** Whether this gesture may navigate back at all: back gestures are enabled for the screen. */
    public final boolean canSwipe;

    /** Whether a fast swipe navigates back; off while the screen is locked to portrait. */
    public final boolean flingEnabled;

    public float lastRawX;
    public float lastRawY;
    public float totalDx;
    public float totalDy;
    public int pointerCount;
    public boolean multiTouch;
    public boolean consumed;

    public GestureTracker(MotionEvent down, boolean portraitLocked, boolean backGestureEnabled) {
        super(down);
        // Raw screen coordinates seed the deltas, so later moves are measured against the down
        // event.
        lastRawX = down.getRawX();
        lastRawY = down.getRawY();
        pointerCount = down.getPointerCount();
        // The constructor sets this only from the down event's pointer count.
        multiTouch = pointerCount > 1;
        canSwipe = backGestureEnabled;
        flingEnabled = !portraitLocked;
    }
}
