/*
 * Shrinks its view to 95% on touch-down and restores full size on up or cancel, each over 100 ms;
 * the owner must pass it every touch event.
 */
package flipboard.util;

import android.view.MotionEvent;
import android.view.View;

/**
 * Gives a view a pressed feel: it shrinks slightly while touched and springs back to full size
 * when the touch ends or is cancelled.
 */
public class TouchScaler {

    private static final float PRESSED_SCALE = 0.95f;
    private static final long DURATION_MS = 100;

    private final View view;

    public TouchScaler(View view) {
        this.view = view;
    }

    public void handleTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each animate() call retargets from the current scale, so an early release
                // reverses mid-shrink; move events are ignored, so dragging keeps the view shrunk.
                view.animate().scaleX(PRESSED_SCALE).scaleY(PRESSED_SCALE).setDuration(DURATION_MS);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.animate().scaleX(1f).scaleY(1f).setDuration(DURATION_MS);
                break;
            default:
                break;
        }
    }
}
