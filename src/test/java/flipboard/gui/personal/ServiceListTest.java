/*
 * Follows settings into the accounts screen and then into the app's own service, and expects that
 * service's lists to show a magazine the user just made. Robolectric records each started activity
 * instead of launching it, so next builds the following screen from that recorded intent. tapRow
 * then picks the service's row by its configured name. The magazine and one item in it are made on
 * the server first, so the lists have something to show.
 */
package flipboard.gui.personal;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import flipboard.activities.ServiceListActivity;
import flipboard.activities.SettingsActivity;
import flipboard.activities.SettingsFragment;
import flipboard.app.SignIn;
import flipboard.app.Screens;
import flipboard.service.FlapNetwork;
import flipboard.service.FlipboardManager;
import flipboard.util.FlipboardIntents;

/** J14: a service's lists, from the accounts screen of the settings. */
@RunWith(RobolectricTestRunner.class)
public class ServiceListTest {

    /**
     * Builds and sets up the activity named by the last intent that from started, loading its
     * class by name. It throws NullPointerException if from started nothing.
     */
    @SuppressWarnings("unchecked")
    private static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** Taps the first list row whose text starts with the prefix. */
    private static boolean tapRow(View view, String prefix) {
        // Only the rows that are currently laid out are searched, which is why callers poll it.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (row instanceof TextView && ((TextView) row).getText().toString().startsWith(prefix)) {
                    // getPositionForView maps the laid-out child to its adapter position, which
                    // differs from i once the list has scrolled.
                    int position = list.getPositionForView(row);
                    return list.performItemClick(row, position, list.getItemIdAtPosition(position));
                }
            }
        }
        // A ListView with no matching row is also a ViewGroup, so the search carries on into its
        // children here; the search is depth-first and stops at the first tap.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapRow(((ViewGroup) view).getChildAt(i), prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theAppsOwnAccountListsTheUsersMagazines() throws Exception {
        Activity screen = SignIn.newAccount("o14-lists@example.com");
        // The app's own service has to be in the config before its name can be read for the row
        // match below.
        awaitTrue(() -> FlipboardManager.getInstance().hasConfigService("flipboard"));
        FlapNetwork client = FlipboardManager.getInstance().getFlapClient2().getClient();
        // A public magazine holding one composed item gives the lists screen an entry to show.
        String mag = client.createMagazine("Garden notes", "Growing things", "public").toBlocking().first().getMagazine().remoteid;
        client.compose("Tomatoes in pots", "flipboard", "https://garden.example.org/tomatoes", null, Collections.singletonList(mag), null).toBlocking().first();

        Activity settings = Robolectric.buildActivity(SettingsActivity.class, FlipboardIntents.createSettingsIntent(screen, 0, null)).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentByTag("0");
        // Calling onPreferenceTreeClick directly acts as a tap on the accounts preference, which
        // starts the accounts screen.
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), fragment.findPreference("pref_accounts"));
        Activity accounts = next(settings);
        // The row is matched by prefix against the service's configured name and polled until the
        // accounts list lays it out.
        awaitTrue(() -> tapRow(accounts.getWindow().getDecorView(), FlipboardManager.getInstance().getConfigService("flipboard").getName()));
        Activity lists = next(accounts);
        assertEquals(ServiceListActivity.class, lists.getClass());
        awaitTrue(() -> Screens.texts(lists).contains("Garden notes"));
    }
}
