/*
 * Routes each touch gesture to whichever of several listeners claims it first.
 */
package flipboard.gui;

import android.view.MotionEvent;
import android.view.View;

public final class ExclusiveTouchDispatcher implements View.OnTouchListener {
    private View.OnTouchListener activeListener;
    private View.OnTouchListener[] listeners;

    public ExclusiveTouchDispatcher(View.OnTouchListener... listenerArr) {
        this.listeners = listenerArr;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        View.OnTouchListener onTouchListener;
        // Action 0 is ACTION_DOWN. Each new gesture clears the previous owner so that every
        // listener is asked again.
        if (motionEvent.getAction() == 0) {
            this.activeListener = null;
        }
        if (this.activeListener == null) {
            int length = this.listeners.length;
            int i = 0;
            while (i < length) {
                onTouchListener = this.listeners[i];
                // Listeners are asked in constructor order, and the first to return true owns the
                // rest of the gesture.
                if (onTouchListener.onTouch(view, motionEvent)) {
                    this.activeListener = onTouchListener;
                    // send a cancel event to all other listeners
                    MotionEvent obtain = MotionEvent.obtain(motionEvent);
                    // Action 3 is ACTION_CANCEL. The others get this copy so they can drop any
                    // state begun for the gesture, and the caller's event stays unchanged.
                    obtain.setAction(3);
                    for (View.OnTouchListener onTouchListener2 : this.listeners) {
                        if (onTouchListener2 != this.activeListener) {
                            onTouchListener2.onTouch(view, obtain);
                        }
                    }
                    obtain.recycle();
                    break;
                } else {
                    i++;
                }
            }
        } else {
            // Once a listener owns the gesture, events go only to it, and its return value is
            // ignored.
            this.activeListener.onTouch(view, motionEvent);
        }
        // The event counts as consumed whenever some listener owns the gesture.
        if (this.activeListener != null) {
            return true;
        }
        return false;
    }
}
