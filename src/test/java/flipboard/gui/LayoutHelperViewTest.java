/*
 * Checks the static placing helpers of LayoutHelperView on single views with known sizes and
 * margins. child builds a view with margin layout params and measures it through measureView, so
 * every helper sees a measured size before it places the view. Each test then places the view and
 * compares the space returned and the resulting edges.
 */
package flipboard.gui;

import static org.junit.Assert.assertEquals;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The placing arithmetic of the hand-laid-out views: margins are kept and the space taken is returned. */
@RunWith(RobolectricTestRunner.class)
public class LayoutHelperViewTest {

    private static View child(int width, int height, int left, int top, int right, int bottom) {
        View view = new View(RuntimeEnvironment.getApplication());
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(width, height);
        lp.setMargins(left, top, right, bottom);
        view.setLayoutParams(lp);
        // The assertions rely on the measured size being the width and height given in the layout
        // params, which both fit under the AT_MOST 1000 bounds.
        LayoutHelperView.measureView(view,
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void layoutChildPlacesBelowTopMarginAndReturnsHeightWithMargins() {
        View view = child(100, 40, 5, 10, 15, 20);
        // Centred between 0 and 300: (300 - 100 - 5 - 15) / 2 + 5 = 95.
        int used = LayoutHelperView.layoutChild(view, 50, 0, 300, Gravity.CENTER_HORIZONTAL);
        assertEquals(40 + 10 + 20, used);
        assertEquals(95, view.getLeft());
        // The top is 50 plus the top margin of 10, giving 60. The bottom is 60 + 40 = 100. The
        // returned 70 adds both vertical margins to the height.
        assertEquals(60, view.getTop());
        assertEquals(100, view.getBottom());
    }

    @Test
    public void layoutChildFromBottomEndsAboveBottomMargin() {
        View view = child(100, 40, 5, 10, 15, 20);
        // Placed from the bottom at 500: the bottom is 500 minus the bottom margin of 20, which is
        // 480. With END gravity the right edge is 300 minus the right margin of 15, which is 285.
        int used = LayoutHelperView.layoutChildFromBottom(view, 500, 0, 300, Gravity.END);
        assertEquals(70, used);
        assertEquals(480, view.getBottom());
        assertEquals(285, view.getRight());
    }

    @Test
    public void goneChildTakesNoSpace() {
        View view = child(100, 40, 5, 10, 15, 20);
        // A GONE view is skipped: it takes no space and reports no height.
        view.setVisibility(View.GONE);
        assertEquals(0, LayoutHelperView.layoutChild(view, 0, 0, 300, Gravity.START));
        assertEquals(0, LayoutHelperView.getHeightWithMargins(view));
    }

    @Test
    public void setBoundsCentresTheViewInTheRectangle() {
        View view = child(100, 40, 0, 0, 0, 0);
        // Centred in a 200 by 100 rectangle: left is (200 - 100) / 2 = 50 and top is (100 - 40) /
        // 2 = 30.
        LayoutHelperView.setBounds(view, 0, 0, 200, 100);
        assertEquals(50, view.getLeft());
        assertEquals(30, view.getTop());
    }

    @Test
    public void layoutFromStartMovesLeftWhenLaidOutFromTheRight() {
        View view = child(100, 40, 5, 0, 15, 0);
        // Laid out from the right at 300: the right edge is 300 - 15 = 285, and -(100 + 5 + 15) =
        // -120 is the step leftwards. The expected top of 30 equals (100 - 40) / 2.
        assertEquals(-120, LayoutHelperView.layoutFromStart(view, 300, 100, true));
        assertEquals(285, view.getRight());
        assertEquals(30, view.getTop());
    }
}
