/*
 * Robolectric tests of the content guide: its category rows, what opening a section tile does, and
 * how the chosen edition changes the topics. Each test opens the guide from a launched screen,
 * takes the intent that openContentDrawer started from the Robolectric shadow, and builds a
 * ContentDrawerPhoneActivity from it. Tapping goes through Screens.tap on the window's decor view.
 * The edition test changes preferences held by the FlipboardManager singleton, so it resets them
 * and reloads the guide file in a finally block whether it passes or fails.
 */
package flipboard.activities;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import flipboard.app.Readers;
import flipboard.app.Screens;
import flipboard.service.FlipboardManager;
import flipboard.service.WatchedFile;
import flipboard.util.FlipboardIntents;

/** The content guide: its categories, from the server's contentGuide.json, the sections in them, and its edition. */
@RunWith(RobolectricTestRunner.class)
public class ContentDrawerTest {

    @Test
    public void theContentGuideListsItsCategories() throws Exception {
        // No reader signs up here, so the guide is shown to the launched app's current state.
        Activity screen = Screens.launch();
        ContentDrawerBaseActivity.openContentDrawer(screen, "test");
        Intent guide = shadowOf(screen).getNextStartedActivity();
        Activity drawer = Robolectric.buildActivity(ContentDrawerPhoneActivity.class, guide).setup().get();
        // One row a category of the server's guide (before, rows without a service crashed it).
        awaitTrue(() -> Screens.texts(drawer).containsAll(java.util.Arrays.asList("topic", "feed", "community", "magazine")));
    }

    @Test
    public void aTileOfTheGuideOpensItsSectionWithoutFollowingIt() throws Exception {
        Activity screen = Readers.signUp("n13-tile@example.com");
        ContentDrawerBaseActivity.openContentDrawer(screen, "test");
        Activity drawer = Robolectric.buildActivity(ContentDrawerPhoneActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // Categories load asynchronously, so wait for the row before tapping it.
        awaitTrue(() -> Screens.texts(drawer).contains("magazine"));
        tap(drawer, "magazine");
        // Tapping a category shows the sections in it, and this wait covers them loading.
        awaitTrue(() -> Screens.texts(drawer).contains("Space Notes"));
        tap(drawer, "Space Notes");

        // Opening only registers the magazine (before, it was followed and the guide crashed on the change).
        Screens.texts(drawer);
        // The section tile started a section screen, and the sid extra carries the section's id.
        Intent opened = shadowOf(drawer).getNextStartedActivity();
        assertEquals("flipboard/magazine%2F1", opened.getStringExtra("sid"));
        // findSection returns a section here, so the section is known to the user, yet it is not
        // followed.
        assertFalse(FlipboardManager.getInstance().getUser().findSection("flipboard/magazine%2F1").isFollowed());
        // The started intent builds a real section screen, which must then show an item of that
        // magazine.
        Activity section = Robolectric.buildActivity(SectionActivity.class, opened).setup().get();
        awaitTrue(() -> Screens.texts(section).contains("A comet visits next month"));
    }

    @Test
    public void choosingAnEditionInSettingsChangesTheGuide() throws Exception {
        Activity screen = Screens.launch();
        ContentDrawerBaseActivity.openContentDrawer(screen, "test");
        Activity before = Robolectric.buildActivity(ContentDrawerPhoneActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        awaitTrue(() -> Screens.texts(before).contains("topic"));
        tap(before, "topic");
        awaitTrue(() -> Screens.texts(before).contains("Technology"));
        // Checking that the German topic is missing first makes the later check show a change, not
        // a topic that was always there.
        assertFalse(Screens.texts(before).contains("Wissenschaft"));

        // The settings intent is created with the edition preference's key, and the fragment is
        // then fetched by the tag "0".
        Activity settings = Robolectric.buildActivity(SettingsActivity.class,
                FlipboardIntents.createSettingsIntent(screen, 0, "pref_international_content_guides")).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentByTag("0");
        Preference editions = fragment.findPreference("pref_international_content_guides");
        // Simulate a tap on the editions preference, which opens a dialog listing the editions.
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), editions);
        // The dialog is read only after it exists and shows the option, because it appears
        // asynchronously.
        awaitTrue(() -> ShadowAlertDialog.getLatestAlertDialog() != null && Screens.shownText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Deutsch (Deutschland)") != null);
        try {
            Screens.tap(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Deutsch (Deutschland)");

            // A new guide screen is opened so that the guide is read again under the new edition.
            ContentDrawerBaseActivity.openContentDrawer(screen, "test");
            Activity drawer = Robolectric.buildActivity(ContentDrawerPhoneActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
            awaitTrue(() -> Screens.texts(drawer).contains("topic"));
            tap(drawer, "topic");
            awaitTrue(() -> Screens.texts(drawer).contains("Wissenschaft")); // a topic of the German edition only
        } finally {
            // back to the device's edition, for the tests after this one
            FlipboardManager.getInstance().getPreferences().edit().remove("content_guide_language").remove("content_guide_locale").commit();
            // Reloading the watched guide file makes the in-memory guide follow the cleared
            // preferences. It is skipped when no guide file is being watched.
            WatchedFile guide = FlipboardManager.getInstance().watchedFiles.get("contentGuide.json");
            if (guide != null) {
                guide.reload();
            }
        }
    }

    /** Taps the row that shows the text, as a finger does: its list item, or its clickable ancestor. */
    private static void tap(Activity screen, String text) {
        // Delegates to Screens.tap, searching from the decor view of the screen's window.
        Screens.tap(screen.getWindow().getDecorView(), text);
    }
}
