package flipboard.activities;

import static flipboard.app.Screens.awaitTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import flipboard.app.Screens;

/** The content guide: its categories, from the server's contentGuide.json. */
@RunWith(RobolectricTestRunner.class)
public class ContentDrawerTest {

    @Test
    public void theContentGuideListsItsCategories() throws Exception {
        Activity screen = Screens.launch();
        ContentDrawerBaseActivity.openContentDrawer(screen, "test");
        Intent guide = shadowOf(screen).getNextStartedActivity();
        Activity drawer = Robolectric.buildActivity(ContentDrawerPhoneActivity.class, guide).setup().get();
        // One row a category of the server's guide (before, rows without a service crashed it).
        awaitTrue(() -> Screens.texts(drawer).containsAll(java.util.Arrays.asList("topic", "feed", "community", "magazine")));
    }
}
