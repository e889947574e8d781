/*
 * A ViewFlipper used as a navigation stack: children in index order are the pages and the shown
 * child is the top. Push and pop each set the slide direction before they change the page.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewFlipper;

import flipboard.app.R;

/**
 * A view flipper used as a stack of drill-down pages: {@link #pushView} slides a new page in,
 * {@link #popView} slides back to the page below and drops the pages above it.
 */
public class FLViewFlipper extends ViewFlipper {

    public FLViewFlipper(Context context) {
        super(context);
    }

    public FLViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** True while the first page is shown. */
    public boolean isAtRoot() {
        // indexOfChild gives -1 when no page is shown, which also counts as the root.
        return indexOfChild(getCurrentView()) <= 0;
    }

    /** Adds the page on top and shows it (without animation for the first page). */
    public void pushView(View view) {
        addView(view);
        // The first page is already the one ViewFlipper shows, so no switch or animation is set
        // for it.
        if (getChildCount() > 1) {
            setInAnimation(getContext(), R.anim.slide_in_from_end);
            setOutAnimation(getContext(), R.anim.slide_out_to_start);
            setDisplayedChild(getChildCount() - 1);
        }
    }

    /** Goes back to the page below the shown one and removes the pages from the shown one up. */
    public void popView() {
        int index = indexOfChild(getCurrentView());
        if (index <= 0) {
            return;
        }
        setInAnimation(getContext(), R.anim.slide_in_from_start);
        setOutAnimation(getContext(), R.anim.slide_out_to_end);
        showPrevious();
        // Example with four pages, showing index 3: showPrevious moves to index 2 and
        // removeViews(3, 1) drops the old top. Showing index 1 instead would move to 0 and remove
        // pages 1 to 3.
        removeViews(index, getChildCount() - index);
    }
}
