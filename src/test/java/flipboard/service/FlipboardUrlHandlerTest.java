package flipboard.service;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import flipboard.activities.SectionActivity;
import flipboard.app.Screens;

/** Links from outside the app, as the system hands them to FlipboardUrlHandler. */
@RunWith(RobolectricTestRunner.class)
public class FlipboardUrlHandlerTest {

    @Test
    public void aShowSectionLinkOpensThatSectionWithItsFeed() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showSection/flipboard%2Fsource%252Fdaily-example?title=Daily"));
        Activity handler = Robolectric.buildActivity(FlipboardUrlHandler.class, link).create().get();
        assertTrue(handler.isFinishing());
        Intent next = shadowOf(handler).getNextStartedActivity();
        assertEquals(SectionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("flipboard/source%2Fdaily-example", next.getStringExtra("sid"));

        // The section screen fetches the feed it has no items of, and shows its pages.
        Activity section = Robolectric.buildActivity(SectionActivity.class, next).create().start().postCreate(null).resume().visible().get();
        awaitTrue(() -> Screens.texts(section).containsAll(java.util.Arrays.asList("City opens a new park", "Rain expected all weekend")));
    }
}
