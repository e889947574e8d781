/*
 * Wraps SwipeRefreshLayout to set where its refresh spinner starts and how far down it can be
 * pulled.
 */
package flipboard.gui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Pull-to-refresh layout whose spinner can be moved below content drawn over its top.
 */
public class FLSwipeRefreshLayout extends SwipeRefreshLayout {

    public FLSwipeRefreshLayout(Context context) {
        super(context);
    }

    public FLSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The spinner appears at {@code start} and is pulled down to at most {@code end} (pixels from the top). */
    public void setProgressOffsets(int start, int end) {
        // Passing false means the spinner is not scaled up while it appears.
        setProgressViewOffset(false, start, end);
    }
}
