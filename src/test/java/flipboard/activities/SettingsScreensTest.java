package flipboard.activities;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import flipboard.app.R;
import flipboard.app.Readers;
import flipboard.app.Screens;
import flipboard.io.NetworkClient;
import flipboard.service.ConfigServiceRegistry;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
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
        String before = network.getMobileDataSetting();
        try {
            settings.onPreferenceTreeClick(settings.getPreferenceScreen(), mobileData);
            ListView choices = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class);
            choices.performItemClick(null, 2, 2);
            assertEquals("ondemand", network.getMobileDataSetting());
            assertEquals(screen.getString(R.string.settings_mobile_data_not_load_video_and_image), mobileData.getSummary().toString());
        } finally {
            network.setMobileDataSetting(before);
        }
    }

    @Test
    public void theAboutScreenShowsTheVersionAndOpensTheLicences() throws Exception {
        Screens.launch();
        Activity about = Robolectric.buildActivity(AboutActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class)).setup().get();
        String version = about.getString(R.string.flipboard_app_title) + " " + FlipboardManager.getInstance().getVersionName();
        assertTrue(Screens.texts(about).contains(version));
        Activity licences = startNext(() -> find(about.getWindow().getDecorView(), "Licenses").performClick());
        assertTrue(String.join("\n", Screens.texts(licences)).contains("Android Support Library: Apache License 2.0"));
    }

    @Test
    public void theJsonExplorerShowsAFollowedSectionsJson() throws Exception {
        AccountScreensTest.signUp("k48@example.com");
        Section science = new Section("flipboard/topic%2Fscience", "topic", "Science", "flipboard", null, false);
        FlipboardManager.getInstance().getUser().addSection(science);
        Activity explorer = Robolectric.buildActivity(JsonExplorerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), JsonExplorerActivity.class)
                        .putExtra("sectionId", "flipboard/topic%2Fscience")
                        .putExtra("displayType", JsonExplorerActivity.DisplayType.ITEM)).setup().get();
        TextView json = explorer.findViewById(R.id.json);
        awaitTrue(() -> json.getText().toString().contains("\"remoteid\": \"flipboard/topic%2Fscience\""));
    }

    @Test
    public void theReadLaterChoiceOffersTheServedServiceWhoseSignInPageSaysItIsUnavailable() throws Exception {
        Activity host = Readers.signUp("m-read-later@example.com");
        Readers.staticFiles(() -> !ConfigServiceRegistry.getReadLaterServices().isEmpty());
        Activity screen = startNext(() -> FlipboardIntents.openSettings(host, 0, null));
        SettingsFragment settings = (SettingsFragment) screen.getFragmentManager().findFragmentByTag("0");
        Preference choice = settings.findPreference("pref_read_later");
        Activity readLater = startNext(() -> screen.startActivity(choice.getIntent())); // as a tap on a preference with an intent does
        assertTrue(Screens.texts(readLater).contains("Reading List"));

        ListView services = readLater.findViewById(R.id.settings_listview);
        services.performItemClick(services.getChildAt(0), 0, 0);
        Intent login = shadowOf(readLater).getNextStartedActivity();
        assertEquals("readlater", login.getStringExtra("service"));
        ServiceLoginActivity signIn = Robolectric.buildActivity(ServiceLoginActivity.class, login).setup().get();
        String page = shadowOf((WebView) signIn.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(page.contains("loginService=readlater"));
        try (java.io.InputStream in = new java.net.URL(page).openStream()) {
            assertTrue(new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("Signing in with other services is not available."));
        }
    }

    /** Runs the app's action, then starts (and shows) the screen it asked for. */
    @SuppressWarnings("unchecked")
    private static Activity startNext(Runnable action) throws Exception {
        ShadowAlertDialog.reset();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // what earlier screens started is not this action's
        }
        action.run();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The first view of the type, or the first text view showing the text, under view. */
    private static <T extends View> T find(View view, Object typeOrText) {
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
