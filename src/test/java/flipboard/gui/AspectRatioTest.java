/*
 * Measures FixedAspectRatioFrameLayout with an exact width and a loose height bound, to check that
 * the height is derived from the width.
 */
package flipboard.gui;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The frame's height follows its width by the aspect ratio. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioTest {

    @Test
    public void heightIsWidthOverRatio() {
        FixedAspectRatioFrameLayout frame = new FixedAspectRatioFrameLayout(RuntimeEnvironment.getApplication());
        frame.setAspectRatio(1.66f);
        // 332 / 1.66 = 200, which is well under the AT_MOST cap of 1000, so the cap plays no part.
        frame.measure(View.MeasureSpec.makeMeasureSpec(332, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(200, frame.getMeasuredHeight());
    }
}
