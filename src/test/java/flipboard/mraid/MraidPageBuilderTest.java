/*
 * Checks that wrapping ad markup gives an HTML page with the MRAID script before the body and the
 * markup inside the body.
 */
package flipboard.mraid;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MraidPageBuilderTest {

    @Test
    public void adMarkupGoesInTheBodyAfterTheMraidScript() {
        String page = MraidPageBuilder.INSTANCE.wrap("<div id=\"ad\">Ad</div>", RuntimeEnvironment.application);
        int script = page.indexOf("<script");
        int body = page.indexOf("<body>");
        int ad = page.indexOf("<div id=\"ad\">Ad</div>");
        // A missing piece makes its index -1, which breaks the chain of comparisons. The page
        // itself is the failure message, so a wrong layout can be read.
        assertTrue(page, script >= 0 && script < body && body < ad && ad < page.indexOf("</body>"));
    }
}
