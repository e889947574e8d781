/*
 * Checks three DisplayUtil helpers under Robolectric, which supplies the Android Color class:
 * pulling URLs out of free text, mixing two colours channel by channel, and the guard that refuses
 * work on the UI thread.
 */
package flipboard.toolbox;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Color;

@RunWith(RobolectricTestRunner.class)
public class DisplayUtilTest {

    @Test
    public void findUrlsKeepsOrderDropsDuplicatesAndShortOnes() {
        // The long URL appears twice and the short one once, so the result must keep the order
        // each URL was first seen and hold each only once.
        String text = "see https://example.com/a-long-article-path and http://x.io then https://example.com/a-long-article-path";
        assertEquals(Arrays.asList("https://example.com/a-long-article-path", "http://x.io"),
                new ArrayList<>(DisplayUtil.findUrls(text, 0)));
        assertEquals(Arrays.asList("https://example.com/a-long-article-path"),
                new ArrayList<>(DisplayUtil.findUrls(text, 21)));
    }

    @Test
    public void blendColorsMixesChannelsByRatio() {
        assertEquals(Color.WHITE, DisplayUtil.blendColors(Color.WHITE, Color.BLACK, 1f));
        // With no ratio given, each channel is half of 255 with the fraction cut off, which gives
        // 127, and alpha stays 255.
        assertEquals(Color.argb(255, 127, 127, 127), DisplayUtil.blendColors(Color.WHITE, Color.BLACK));
    }

    @Test(expected = IllegalStateException.class)
    public void checkRefusesTheUiThread() {
        // Robolectric runs the test body on its main thread, so the check throws.
        DisplayUtil.check("disk work");
    }
}
