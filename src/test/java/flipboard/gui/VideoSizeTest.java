/*
 * Measures FLFlippableVideoView with a 1600 by 900 video. It checks the height the view takes from
 * the video's aspect ratio, and the scaled picture height with and without crop to fit.
 */
package flipboard.gui;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sizing by the video's aspect ratio, and the fitted picture height. */
@RunWith(RobolectricTestRunner.class)
public class VideoSizeTest {

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void takesTheVideoAspectRatioWithoutAFixedHeight() {
        FLFlippableVideoView view = new FLFlippableVideoView(RuntimeEnvironment.getApplication());
        view.setVideoSize(1600, 900);
        // With an unspecified height the view takes 800 * 900 / 1600 = 450.
        view.measure(exactly(800), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(450, view.getMeasuredHeight());
    }

    @Test
    public void fittedPictureLeavesBarsInATallerView() {
        FLFlippableVideoView view = new FLFlippableVideoView(RuntimeEnvironment.getApplication());
        view.setVideoSize(1600, 900);
        view.measure(exactly(800), exactly(800));
        // In an 800 square the fitted picture is 450 tall, leaving 350 pixels of bars. With crop
        // to fit the picture fills the full 800 height.
        assertEquals(450, view.getScaledHeight());
        view.setCropToFit(true);
        view.measure(exactly(800), exactly(800));
        assertEquals(800, view.getScaledHeight());
    }
}
