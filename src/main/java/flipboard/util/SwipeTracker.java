/*
 * Holds where and when a gesture's first touch happened, in raw screen coordinates and event time.
 * It also holds pixel thresholds computed once, at class load, from the system display density.
 * All fields are public, and callers update the offsets, lastX and cancelled as the gesture goes
 * on.
 */
package flipboard.util;

import android.content.res.Resources;
import android.view.MotionEvent;

/**
 * Where and when a touch gesture started, for telling edge swipes apart from other touches. The
 * start point is in screen (raw) coordinates; offsetX/offsetY are added to the deltas measured
 * from it. A gesture once cancelled stays cancelled.
 */
public class SwipeTracker {

    /** Pixels per density-independent pixel of this screen. */
    public static final float density = Resources.getSystem().getDisplayMetrics().density;

    /** How close to the screen edge (px) a swipe must start to count as an edge swipe. */
    public static final int edgeWidth = (int) (32 * density + 0.5f);

    /** Vertical movement (px) that stops a gesture from being a sideways swipe. */
    public static final float maxVerticalDrift = 32 * density;

    /** Sideways movement (px) a swipe needs before its speed is judged. */
    public static final float minSwipeDistance = 16 * density;

    public final float startX;
    public final float startY;
    public final long startTime;
    public float offsetX;
    public float offsetY;
    public float lastX;
    public boolean cancelled;

    public SwipeTracker(MotionEvent down) {
        startX = down.getRawX();
        startY = down.getRawY();
        // MotionEvent event times use the uptime clock, so durations must be measured against
        // other event times or SystemClock.uptimeMillis.
        startTime = down.getEventTime();
        // Starting lastX at startX makes the first horizontal step, measured from the down event,
        // zero.
        lastX = startX;
    }
}
