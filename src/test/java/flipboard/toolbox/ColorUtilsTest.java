/*
 * Checks that parseColor accepts a hex colour with or without a leading hash, and that toColor
 * gives transparent for a null or unparsable string instead of failing.
 */
package flipboard.toolbox;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Color;

@RunWith(RobolectricTestRunner.class)
public class ColorUtilsTest {

    @Test
    public void parsesColorsWithOrWithoutHash() {
        assertEquals(Color.RED, ColorUtils.parseColor("#ff0000"));
        assertEquals(Color.RED, ColorUtils.parseColor("ff0000"));
    }

    @Test
    public void toColorGivesTransparentForMissingOrBadColors() {
        assertEquals(Color.TRANSPARENT, ColorUtils.toColor(null));
        // A string that is not a colour is handled the same way as null.
        assertEquals(Color.TRANSPARENT, ColorUtils.toColor("blue-ish"));
    }
}
