/*
 * Checks LengthenUrlHandler with responses parsed from JSON in the shape the lengthen call
 * returns. A response whose success flag is false is not treated as a success, and a successful
 * result's URL is opened with an ACTION_VIEW intent started from the application.
 */
package flipboard.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import flipboard.base.JsonParser;
import flipboard.model.LengthenURLResponse;

@RunWith(RobolectricTestRunner.class)
public class LengthenUrlHandlerTest {

    @Test
    public void aLengthenedOutsideLinkOpensInTheBrowserAndAFailureOpensNothing() {
        Application app = RuntimeEnvironment.getApplication();
        LengthenURLResponse failed = JsonParser.fromJson("{\"success\":false}", LengthenURLResponse.class);
        assertFalse(LengthenUrlHandler.isLengthenSuccess(failed));

        LengthenURLResponse ok = JsonParser.fromJson(
                "{\"success\":true,\"result\":{\"url\":\"https://news.example.org/story\"}}", LengthenURLResponse.class);
        LengthenUrlHandler.openLengthenedUrl(app, ok.result, "test", null);
        // Robolectric records activity starts instead of performing them; getNextStartedActivity
        // takes the oldest one recorded.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The intent carries the lengthened URL unchanged as its data.
        assertEquals("https://news.example.org/story", opened.getDataString());
    }
}
