/*
 * Starts spinning from every constructor and lets a caller switch the bar to a fixed fraction
 * instead.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The app's busy spinner: an indeterminate progress bar.
 */
public class FLBusyView extends ProgressBar {

    public FLBusyView(Context context) {
        super(context);
        setIndeterminate(true);
    }

    public FLBusyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }

    public FLBusyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminate(true);
    }

    /** Shows a known share done (0 to 1) instead of spinning. */
    public void setProgressPercent(float percent) {
        setIndeterminate(false);
        setMax(100);
        // The fraction is scaled onto the 0 to 100 range set above and rounded, e.g. 0.456 gives
        // 46; nothing here switches the bar back to spinning afterwards.
        setProgress(Math.round(percent * 100));
    }
}
