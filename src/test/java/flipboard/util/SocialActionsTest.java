package flipboard.util;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import flipboard.activities.FlipboardActivity2;
import flipboard.app.Screens;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;

/** The item actions of the toolbar that leave the app. */
@RunWith(RobolectricTestRunner.class)
public class SocialActionsTest {

    @Test
    public void viewOnWebOpensTheItemsSourcePageInTheBrowser() throws Exception {
        FlipboardActivity2 screen = (FlipboardActivity2) Screens.launch();
        Section section = new Section("flipboard/source%2Fdaily-example", "feed", "The Daily Example", "flipboard", null, false);
        SectionUpdater.refreshSection(section, true);
        awaitTrue(() -> !section.getItems().isEmpty() && !section.updating.get());
        FeedItem item = section.getItems().get(0);

        // A browser is installed.
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(item.getSourceURL()));
        android.content.pm.ResolveInfo browserApp = new android.content.pm.ResolveInfo();
        browserApp.activityInfo = new android.content.pm.ActivityInfo();
        browserApp.activityInfo.packageName = "com.example.browser";
        browserApp.activityInfo.name = "Browser";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(web, browserApp);

        SocialActions.openSourceUrl(screen, item);
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(item.getSourceURL(), browser.getDataString());
        assertEquals("https://daily.example.com/park", browser.getDataString());
    }
}
