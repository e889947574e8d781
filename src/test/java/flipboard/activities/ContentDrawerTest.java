package flipboard.activities;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import flipboard.app.Screens;
import flipboard.service.FlipboardManager;
import flipboard.service.WatchedFile;
import flipboard.util.FlipboardIntents;

/** The content guide: its categories, from the server's contentGuide.json, and its edition. */
@RunWith(RobolectricTestRunner.class)
public class ContentDrawerTest {

    private static Activity openGuide(Activity screen) {
        ContentDrawerBaseActivity.openContentDrawer(screen, "test");
        Intent guide = shadowOf(screen).getNextStartedActivity();
        return Robolectric.buildActivity(ContentDrawerPhoneActivity.class, guide).setup().get();
    }

    /** Taps the list row that shows the text. */
    private static boolean tapRow(View view, String text) {
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (shows(list.getChildAt(i), text)) {
                    int position = list.getPositionForView(list.getChildAt(i));
                    return list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapRow(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theContentGuideListsItsCategories() throws Exception {
        Activity drawer = openGuide(Screens.launch());
        // One row a category of the server's guide (before, rows without a service crashed it).
        awaitTrue(() -> Screens.texts(drawer).containsAll(java.util.Arrays.asList("topic", "feed", "community", "magazine")));
    }

    @Test
    public void choosingAnEditionInSettingsChangesTheGuide() throws Exception {
        Activity screen = Screens.launch();
        Activity before = openGuide(screen);
        awaitTrue(() -> tapRow(before.getWindow().getDecorView(), "topic"));
        awaitTrue(() -> Screens.texts(before).contains("Technology"));
        assertFalse(Screens.texts(before).contains("Wissenschaft"));

        Activity settings = Robolectric.buildActivity(SettingsActivity.class,
                FlipboardIntents.createSettingsIntent(screen, 0, "pref_international_content_guides")).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentByTag("0");
        Preference editions = fragment.findPreference("pref_international_content_guides");
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), editions);
        awaitTrue(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        try {
            awaitTrue(() -> tapRow(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Deutsch (Deutschland)"));

            Activity drawer = openGuide(screen);
            awaitTrue(() -> tapRow(drawer.getWindow().getDecorView(), "topic"));
            awaitTrue(() -> Screens.texts(drawer).contains("Wissenschaft")); // a topic of the German edition only
        } finally {
            // back to the device's edition, for the tests after this one
            FlipboardManager.getInstance().getPreferences().edit().remove("content_guide_language").remove("content_guide_locale").commit();
            WatchedFile guide = FlipboardManager.getInstance().watchedFiles.get("contentGuide.json");
            if (guide != null) {
                guide.reload();
            }
        }
    }
}
