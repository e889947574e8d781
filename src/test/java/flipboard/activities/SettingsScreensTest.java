/*
 * Robolectric tests of the Settings screen and the screens it leads to: the mobile-data and
 * text-size choices, notification settings opened through the system's intent, the about, licence
 * and legal pages, the update prompt, the JSON explorer and muted sources. Most tests open a
 * screen through startNext, which runs the app's action and then builds the activity from the next
 * intent the application started. startNext calls drainStarted first, so an intent left over from
 * an earlier screen is not taken for the new one. Tests that change shared state, such as the
 * mobile-data mode, the font size or the installed version name, put it back in a finally block.
 */
package flipboard.activities;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import flipboard.app.R;
import flipboard.app.Screens;
import flipboard.gui.video.AlertDialogBuilder;
import flipboard.io.NetworkClient;
import flipboard.service.ConfigAccessor;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.Section;
import flipboard.service.ServiceAlerts;
import flipboard.util.AppRatingPrefs;
import flipboard.util.FlipboardIntents;

/** Settings, the about and licence screens, and the JSON explorer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Test
    public void pickingAMobileDataModeInSettingsKeepsItAndShowsItAsTheSummary() throws Exception {
        Activity host = Screens.launch();
        Activity screen = startNext(() -> FlipboardIntents.openSettings(host, 0, null));
        SettingsFragment settings = (SettingsFragment) screen.getFragmentManager().findFragmentByTag("0");
        Preference mobileData = settings.findPreference("pref_reduce_data");
        NetworkClient network = FlipboardManager.getInstance().getNetworkManager2();
        // The old mode is kept so the finally block can restore it, because the network client
        // comes from the shared manager and later tests would see the change.
        String before = network.getMobileDataSetting();
        try {
            settings.onPreferenceTreeClick(settings.getPreferenceScreen(), mobileData);
            // startNext reset ShadowAlertDialog, so the latest dialog is the one this click
            // opened. Its list is found by searching the dialog's decor view.
            ListView choices = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class);
            // The third row, at position 2, is the one expected to store "ondemand". Its string is
            // then expected as the preference's summary.
            choices.performItemClick(null, 2, 2);
            assertEquals("ondemand", network.getMobileDataSetting());
            assertEquals(screen.getString(R.string.settings_mobile_data_not_load_video_and_image), mobileData.getSummary().toString());
        } finally {
            network.setMobileDataSetting(before);
        }
    }

    @Test
    public void choosingExtraLargeTextEnlargesTheAppsTextOnceSettingsRestarts() throws Exception {
        Activity host = Screens.launch();
        Activity screen = startNext(() -> FlipboardIntents.openSettings(host, 0, null));
        SettingsFragment settings = (SettingsFragment) screen.getFragmentManager().findFragmentByTag("0");
        ListPreference size = (ListPreference) settings.findPreference("pref_font_size");
        try {
            // As the Text size dialog does with the row picked. The row stores it in this test's
            // preferences; the app reads its own (the first test's: Robolectric makes an application
            // per test, the app's singletons keep the first), where the choice is put as well.
            FlipboardManager.getInstance().getPreferences().edit().putString("pref_font_size", "xlarge").commit();
            // startNext is used because accepting the size makes the app start Settings again, and
            // the restarted screen is built from that intent.
            Activity restarted = startNext(() -> {
                // The value is set only if the listener accepts it, which is what a ListPreference
                // does with a choice made in its dialog.
                if (size.getOnPreferenceChangeListener().onPreferenceChange(size, "xlarge")) {
                    size.setValue("xlarge");
                }
            });
            assertEquals(SettingsActivity.class, restarted.getClass());
            // The font scale is a float, so it is compared to 1.3 within 0.001.
            assertEquals(1.3f, FlipboardManager.getInstance().getResources().getConfiguration().fontScale, 0.001f);
        } finally {
            // commit writes synchronously, so applyFontScale reads "normal" and later tests run at
            // normal scale.
            FlipboardManager.getInstance().getPreferences().edit().putString("pref_font_size", "normal").commit();
            FlipboardManager.getInstance().applyFontScale();
        }
    }

    @Test
    public void theSystemsNotificationSettingsOpenTheServedChoicesAndKeepAToggle() throws Exception {
        Activity host = AccountScreensTest.signUp("k42n@example.com");
        // The notification screen builds its rows from this served config, so the test waits until
        // it has arrived.
        awaitTrue(() -> ConfigAccessor.getConfig().PushNotificationSettingsGrouped != null);
        // the system's intent, which the manifest hands to FlipboardUrlHandler
        Intent system = new Intent(Intent.ACTION_MAIN).addCategory("android.intent.category.NOTIFICATION_PREFERENCES").setPackage(host.getPackageName());
        // Copying the system intent keeps its action, category and package. resolveActivity
        // supplies the component the manifest maps it to, which is how the system would deliver
        // it.
        Intent delivered = new Intent(system).setComponent(host.getPackageManager().resolveActivity(system, 0).activityInfo.getComponentName());
        // The queue is emptied first, so the next started activity is the one FlipboardUrlHandler
        // asks for.
        drainStarted();
        // Only create is called, because the handler starts the settings screen while it is being
        // created.
        Robolectric.buildActivity(FlipboardUrlHandler.class, delivered).create();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, next).setup();
        Activity screen = controller.get();
        assertTrue(Screens.texts(screen).containsAll(java.util.Arrays.asList("Content", "Top stories", "Social", "New followers")));

        SettingsFragment notifications = (SettingsFragment) screen.getFragmentManager().findFragmentByTag("1");
        CheckBoxPreference topStories = (CheckBoxPreference) notifications.findPreference("push_top_stories");
        ListView rows = screen.findViewById(android.R.id.list);
        // The row is found by matching the preference object itself rather than a fixed position,
        // so served groups of another size still find it.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (rows.getAdapter().getItem(i) == topStories) {
                rows.performItemClick(null, i, i);
            }
        }
        assertTrue(topStories.isChecked());
        // The settings are checked only after the screen is paused, stopped and destroyed, which
        // is where the toggle is expected to reach the user's notification settings.
        controller.pause().stop().destroy();
        assertEquals(Boolean.TRUE, FlipboardManager.getInstance().getUser().getNotificationSettings().get("push_top_stories"));
    }

    @Test
    public void theAboutScreenShowsTheVersionAndOpensTheLicences() throws Exception {
        Screens.launch();
        Activity about = Robolectric.buildActivity(AboutActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class)).setup().get();
        // The expected line is the app title, a space and the version name, as the about screen
        // shows them.
        String version = about.getString(R.string.flipboard_app_title) + " " + FlipboardManager.getInstance().getVersionName();
        assertTrue(Screens.texts(about).contains(version));
        // The licences screen is reached by clicking the view whose text is exactly "Licenses".
        Activity licences = startNext(() -> find(about.getWindow().getDecorView(), "Licenses").performClick());
        assertTrue(String.join("\n", Screens.texts(licences)).contains("Android Support Library: Apache License 2.0"));
    }

    @Test
    public void termsPrivacyAndHelpOpenThePagesTheServerServes() throws Exception {
        Screens.launch();
        awaitTrue(() -> ConfigAccessor.getConfig().AccountHelpURLString != null);
        Activity about = Robolectric.buildActivity(AboutActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class)).setup().get();
        String terms = webPageOf(startNext(() -> find(about.getWindow().getDecorView(), "Terms of Use").performClick()));
        String privacy = webPageOf(startNext(() -> find(about.getWindow().getDecorView(), "Privacy Policy").performClick()));
        String help = webPageOf(startNext(() -> about.findViewById(R.id.about_flipboard_logo).performClick()));
        // Only the terms address is compared with the config. The privacy and help pages are
        // checked by the headings the fetched pages hold.
        assertEquals(ConfigAccessor.getConfig().TermsOfUseURLString, terms);
        assertTrue(fetch(terms).contains("<h1>Terms of Use</h1>"));
        assertTrue(fetch(privacy).contains("<h1>Privacy Policy</h1>"));
        assertTrue(fetch(help).contains("<h1>Help</h1>"));
    }

    @Test
    public void anOlderInstallIsAskedToUpdateAndTheButtonOpensTheDownloadPage() throws Exception {
        Activity home = Screens.launch();
        awaitTrue(() -> ConfigAccessor.getConfig().AppDownloadURL != null);
        String download = ConfigAccessor.getConfig().AppDownloadURL;
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // A browser is registered for the download address, so the ACTION_VIEW started by the
        // prompt's button resolves to an activity.
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(download)), browser);
        // The shadow's mutable package info is changed in place, so the app sees the older version
        // name "0.9". The real name is kept so it can be put back in finally.
        PackageInfo installed = shadowOf(home.getPackageManager()).getInternalMutablePackageInfo(home.getPackageName());
        String version = installed.versionName;
        installed.versionName = "0.9";
        // first launched two days ago, never asked to update or rate
        FlipboardManager.getInstance().getPreferences().edit().putLong(AppRatingPrefs.rateTimeKey, System.currentTimeMillis() - 2 * 86_400_000L)
                .remove("update_alert_count").commit();
        try {
            drainStarted();
            ServiceAlerts.checkForAppUpdate(home); // as the first-launch and contents screens do when they open
            // Idling lets the prompt's dialog fragment show before it is looked up by its
            // "upgrade" tag.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            AlertDialogBuilder prompt = (AlertDialogBuilder) ((FlipboardActivity2) home).getSupportFragmentManager().findFragmentByTag("upgrade");
            ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(download, opened.getDataString());
            // The downloaded page is fetched from its real address, so this check reads what the
            // server serves.
            assertTrue(fetch(download).contains("The latest version is 1.0"));
        } finally {
            installed.versionName = version;
        }
    }

    @Test
    public void theJsonExplorerShowsAFollowedSectionsJson() throws Exception {
        AccountScreensTest.signUp("k48@example.com");
        // The section is added to the user directly, so its JSON exists under the id the explorer
        // is given.
        Section science = new Section("flipboard/topic%2Fscience", "topic", "Science", "flipboard", null, false);
        FlipboardManager.getInstance().getUser().addSection(science);
        Activity explorer = Robolectric.buildActivity(JsonExplorerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), JsonExplorerActivity.class)
                        .putExtra("sectionId", "flipboard/topic%2Fscience")
                        .putExtra("displayType", JsonExplorerActivity.DisplayType.ITEM)).setup().get();
        TextView json = explorer.findViewById(R.id.json);
        // The explorer fills its text asynchronously, so the check polls until the remote id shows
        // in the JSON.
        awaitTrue(() -> json.getText().toString().contains("\"remoteid\": \"flipboard/topic%2Fscience\""));
    }

    @Test
    public void aDomainUnmutedInMutedSourcesAndCheckedAgainStaysMuted() throws Exception {
        AccountScreensTest.signUp("k26@example.com");
        // The domain is muted before the screens open, so the list starts with its row.
        FlipboardManager.getInstance().getUser().muteSourceDomain("loud.example.com");
        Activity host = Screens.launch();
        SettingsFragment settings = (SettingsFragment) startNext(() -> FlipboardIntents.openSettings(host, 0, null)).getFragmentManager().findFragmentByTag("0");
        drainStarted();
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("pref_muted_sources"));
        ActivityController<MuteActivity> mute = Robolectric.buildActivity(MuteActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        ListView list = mute.get().findViewById(R.id.settings_listview);
        View row = list.getAdapter().getView(1, null, list); // the domain's row, under its header
        row.findViewById(R.id.checkmark).performClick(); // unchecked: unmuted when the screen pauses
        // The pause applies the uncheck. The resume lets the screen be paused again after the
        // second click.
        mute.pause().resume();
        assertTrue(FlipboardManager.getInstance().getUser().getUserState().state.data.mutedSourceDomains.isEmpty());
        row.findViewById(R.id.checkmark).performClick(); // checked again
        mute.pause();
        // The list must hold exactly the one domain: checking it again must not leave it out or
        // add it twice.
        assertEquals(java.util.Collections.singletonList("loud.example.com"), FlipboardManager.getInstance().getUser().getUserState().state.data.mutedSourceDomains);
    }

    /** Runs the app's action, then starts (and shows) the screen it asked for. */
    @SuppressWarnings("unchecked")
    private static Activity startNext(Runnable action) throws Exception {
        // ShadowAlertDialog is reset so that getLatestAlertDialog later returns only dialogs this
        // action opens.
        ShadowAlertDialog.reset();
        drainStarted();
        action.run();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The activity class is loaded from the component's name. If no activity was started, next
        // is null and this line throws.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The address the legal or help screen's web view loads. */
    private static String webPageOf(Activity screen) {
        // The main looper is idled first, so the web view has been given its page before the last
        // loaded URL is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf((android.webkit.WebView) find(screen.getWindow().getDecorView(), android.webkit.WebView.class)).getLastLoadedUrl();
    }

    /** The page at the address, as a browser gets it. */
    private static String fetch(String url) throws Exception {
        try (java.util.Scanner in = new java.util.Scanner(new java.net.URL(url).openStream(), "UTF-8")) {
            // "\\A" matches only at the start of the input, so next returns the whole stream as
            // one token. An empty page makes next throw NoSuchElementException.
            return in.useDelimiter("\\A").next();
        }
    }

    /** Forgets the screens started so far: they are not the next action's. */
    private static void drainStarted() {
        // getNextStartedActivity removes each intent as it returns it, so the loop ends once the
        // queue is empty.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // what earlier screens started is not this action's
        }
    }

    /** The first view of the type, or the first text view showing the text, under view. */
    private static <T extends View> T find(View view, Object typeOrText) {
        // The search is depth-first with the view checked before its children. A Class argument
        // matches by isInstance, and any other value must equal a TextView's full text. The result
        // is null when nothing under view matches.
        if (typeOrText instanceof Class ? ((Class<?>) typeOrText).isInstance(view)
                : view instanceof TextView && typeOrText.equals(((TextView) view).getText().toString())) {
            @SuppressWarnings("unchecked") T found = (T) view;
            return found;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), typeOrText);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
