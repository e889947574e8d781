/*
 * Checks the Screenshots pool: a released screenshot is handed out again by the next obtain, but
 * with Usage.unloadFlippingBitmaps set, a release drops the bitmap and leaves it out of the pool.
 */
package flipboard.app.flipping;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Color;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotsTest {

    @After
    public void reset() {
        // The flag and the pool are static, so both are reset to keep later tests from starting
        // with a changed state.
        Usage.unloadFlippingBitmaps = false;
        Screenshots.pool.clear();
    }

    @Test
    public void releasedScreenshotsAreReusedUnlessBitmapsAreUnloaded() {
        Context context = RuntimeEnvironment.getApplication();
        HeaderConfig first = Screenshots.obtain(context, Color.WHITE).draw(new android.view.View(context));
        Screenshots.release(first);
        // The reused screenshot is returned even though the color differs from the one it was
        // obtained with.
        assertSame(first, Screenshots.obtain(context, Color.BLACK));

        Usage.unloadFlippingBitmaps = true;
        Screenshots.release(first);
        assertNull(first.bitmap);
        // With the bitmap unloaded, the pool does not give the old screenshot back, so obtain
        // returns a different one.
        assertNotSame(first, Screenshots.obtain(context, Color.WHITE));
    }
}
