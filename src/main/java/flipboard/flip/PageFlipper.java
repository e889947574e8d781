/*
 * Declares what a paging view offers: reading and setting the shown page index, turning with or
 * without animation, and reporting its size.
 */
package flipboard.flip;

import android.view.View;

/**
 * A view showing one page at a time that can turn to another page.
 */
public interface PageFlipper {

    int getCurrentItem();

    /** Shows the page at once, without a flip animation. */
    void setCurrentItem(int index);

    /** Turns to the page, animated or at once. */
    void flipTo(int index, boolean animate);

    /** The page shown, or null when there is none. */
    View getCurrentView();

    int getWidth();

    int getHeight();
}
