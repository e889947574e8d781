/*
 * These Robolectric tests drive the item menus of a section screen from start to finish. Each test
 * signs up a reader, opens the section through the link handler, and then works through the row's
 * "more" popup and the sheets or dialogs that follow. It then checks the screen texts, the request
 * log, the latest toast or the user's service accounts. After every click the helpers idle the
 * main looper, so queued work has run before the next view lookup.
 */
package flipboard.gui.section;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import flipboard.activities.ReadLaterActivity;
import flipboard.activities.SectionActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.activities.SettingsActivity;
import flipboard.app.R;
import flipboard.app.Readers;
import flipboard.app.Screens;
import flipboard.io.RequestLog;
import flipboard.model.FeedItem;
import flipboard.model.UserInfo;
import flipboard.service.FlapApi;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.UserSessionManager;
import flipboard.util.FlipboardIntents;

/** The menus of an item's row on a section screen. */
@RunWith(RobolectricTestRunner.class)
public class ItemActionMenusTest {

    @Test
    public void notInterestingHidesTheItemAlsoWhenTheSectionOpensAgain() throws Exception {
        Readers.signUp("m-not-interested@example.com");
        Activity section = openSection();
        awaitTrue(() -> Screens.texts(section).contains("Rain expected all weekend"));

        chooseFromMore(section, "Rain expected all weekend", section.getString(R.string.show_less_like_this));
        tapSheet(section.getString(R.string.less_like_this_not_interesting));

        // A second SectionActivity built from the same link shows the hidden-item text in place of
        // the headline, which shows that the choice persists beyond the first screen.
        Activity again = openSection();
        awaitTrue(() -> Screens.texts(again).contains(again.getString(R.string.hidden_item_text_hidden)));
        assertFalse(Screens.texts(again).contains("Rain expected all weekend"));
    }

    @Test
    public void aCopyrightInfringementIsReportedAsOne() throws Exception {
        Readers.signUp("m-copyright@example.com");
        Activity section = openSection();
        awaitTrue(() -> Screens.texts(section).contains("City opens a new park"));
        chooseFromMore(section, "City opens a new park", section.getString(R.string.flag_inappropriate));
        tapSheet(section.getString(R.string.report_content_type_infringement));
        tapSheet(section.getString(R.string.report_content_type_infringement_copyright));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitTrue(() -> RequestLog.loadEntries().stream().anyMatch(entry -> entry.url.contains("/flagItem/")
                && entry.url.replace("%2F", "/").contains("type=infringe/copyright")));
    }

    @Test
    public void aConnectedReadingListSavesTheItemUntilItIsSignedOut() throws Exception {
        Activity host = Readers.signUp("m-save-later@example.com");
        // Settings > Read later > Reading List opens the service's sign-in page
        FlipboardIntents.openSettings(host, 0, null);
        // Robolectric only records the intents that activities start, so each screen is built here
        // from the intent its predecessor started.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        Screens.tap(settings.getWindow().getDecorView(), "Read later");
        Activity later = Robolectric.buildActivity(ReadLaterActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        Screens.tap(later.getWindow().getDecorView(), "Reading List");
        Activity login = Robolectric.buildActivity(ServiceLoginActivity.class, shadowOf(later).getNextStartedActivity()).setup().get();
        WebView web = Screens.shown(login, WebView.class);
        String page;
        try (Scanner in = new Scanner(new URL(shadowOf(web).getLastLoadedUrl()).openStream(), "UTF-8")) {
            // The "\\A" delimiter makes next() return the whole response as one token.
            page = in.useDelimiter("\\A").next();
        }
        // its Connect link answers with a redirect that the web view hands back to the app
        HttpURLConnection connect = (HttpURLConnection) new URL(page.replaceAll("(?s).*href=\"([^\"]*)\".*", "$1")).openConnection();
        // Redirects are not followed, so the Location header is read from the redirect response
        // itself.
        connect.setInstanceFollowRedirects(false);
        // The redirect target goes to the web view's client exactly as the web view would hand it
        // on.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, connect.getHeaderField("Location"));
        UserSessionManager user = FlipboardManager.getInstance().getUser();
        awaitTrue(() -> user.getAccountForService("readlater") != null);

        Activity section = openSection();
        awaitTrue(() -> Screens.texts(section).contains("Rain expected all weekend"));
        chooseFromMore(section, "Rain expected all weekend", "Save to Reading List");
        awaitTrue(() -> "Saved to Reading List".equals(toast()));

        FlipboardManager.getInstance().logoutService("readlater");
        // the removal reaches the server on its own thread: the user's info, read again until then, comes without the account
        awaitTrue(() -> {
            // Each poll makes a new latch, so every attempt waits only for its own refresh.
            CountDownLatch refreshed = new CountDownLatch(1);
            user.refreshUserInfo(new FlapApi.Callback<UserInfo>() {
                public void onSuccess(UserInfo info) {
                    refreshed.countDown();
                }

                // An error leaves the latch at one, so await gives up after 10 seconds and that
                // attempt yields false.
                public void onError(String message) {
                }
            });
            // The account is checked only after a refresh has succeeded, because &&
            // short-circuits.
            return refreshed.await(10, TimeUnit.SECONDS) && user.getAccountForService("readlater") == null;
        });
    }

    /** Chooses the entry of the "more" menu of the item's row. */
    private static void chooseFromMore(Activity section, String item, String entry) {
        View row = find(section.getWindow().getDecorView(), item);
        // The climb goes up from the headline's text view to the nearest ancestor that holds a
        // FeedItem tag and has a click listener. The text must therefore lie inside such a row.
        while (!(row.getTag() instanceof FeedItem && row.hasOnClickListeners())) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.item_action_bar_more_button).performClick();
        // Idling lets the popup window appear before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView more = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        // Every entry whose title equals the argument is clicked, and if no title matches, nothing
        // is clicked.
        for (int i = 0; i < more.getAdapter().getCount(); i++) {
            if (((MenuItem) more.getAdapter().getItem(i)).getTitle().toString().equals(entry)) {
                // No view is passed in, and the position and the id are both the index.
                more.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of the sheet on screen that shows the text. */
    private static void tapSheet(String text) {
        ((View) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the last message shown. */
    private static String toast() {
        // A toast can carry its own view or only plain text. The TextView inside the view is read
        // first, and the shadow's recorded text is the fallback.
        View view = ShadowToast.getLatestToast() == null ? null : ShadowToast.getLatestToast().getView();
        TextView text = view == null ? null : find(view, TextView.class);
        return text == null ? ShadowToast.getTextOfLatestToast() : text.getText().toString();
    }

    /** Opens the section screen from a link, as the system hands it on. */
    private static Activity openSection() {
        // Parsing decodes the path once, which leaves "source%2Fdaily-example" with its inner
        // slash still encoded.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showSection/flipboard%2Fsource%252Fdaily-example?title=Daily"));
        // The handler is only created, which is enough for it to start the section intent that is
        // read next.
        Activity handler = Robolectric.buildActivity(FlipboardUrlHandler.class, link).create().get();
        return Robolectric.buildActivity(SectionActivity.class, shadowOf(handler).getNextStartedActivity()).setup().get();
    }

    /** The first view of the type, or the first visible text view showing the text, under view. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Object typeOrText) {
        // The ternary binds more loosely than &&, so a Class matches any view of that type
        // whatever its visibility. Any other value matches only a visible TextView whose text is
        // equal to it.
        if (typeOrText instanceof Class ? ((Class<?>) typeOrText).isInstance(view) : view instanceof TextView
                && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().toString().equals(typeOrText)) {
            return (T) view;
        }
        // The search is depth-first and checks a view before its children, so the first match in
        // that order wins. A view that is not a ViewGroup skips the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), typeOrText);
            if (found != null) {
                return found;
            }
        }
        // Null means that nothing under the view matched.
        return null;
    }
}
