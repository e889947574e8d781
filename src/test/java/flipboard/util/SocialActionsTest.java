/*
 * Drives SocialActions and ItemActionMenus through real screens under Robolectric, with signed-up
 * readers and feeds served by the test setup. Installed apps are faked by registering activities,
 * resolve infos and intent filters with the shadow package manager. Sheets and dialogs are worked
 * by finding their views and clicking them. Results are read from recorded activity starts,
 * toasts, and the user's hidden and muted state. Every helper that clicks first runs the main
 * looper until it is idle, and does so again after the click, so posted UI work has finished
 * before the test looks.
 */
package flipboard.util;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import flipboard.activities.ComposeActivity;
import flipboard.activities.FlipboardActivity2;
import flipboard.activities.ReadLaterActivity;
import flipboard.app.Readers;
import flipboard.app.Screens;
import flipboard.gui.section.ItemActionMenus;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/** What a reader does with an item from its menus: share it, save it for later, show less of it, report it. */
@RunWith(RobolectricTestRunner.class)
public class SocialActionsTest {

    @Test
    public void viewOnWebOpensTheItemsSourcePageInTheBrowser() throws Exception {
        FlipboardActivity2 screen = (FlipboardActivity2) Screens.launch();
        FeedItem item = Readers.feed("flipboard/source%2Fdaily-example").getItems().get(0);

        // A browser is installed.
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(item.getSourceURL()));
        // The ResolveInfo is registered for the exact view intent of the item's source URL, so a
        // lookup for that intent finds this browser. The ActivityInfo gives it a package and class
        // name to start.
        android.content.pm.ResolveInfo browserApp = new android.content.pm.ResolveInfo();
        browserApp.activityInfo = new android.content.pm.ActivityInfo();
        browserApp.activityInfo.packageName = "com.example.browser";
        browserApp.activityInfo.name = "Browser";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(web, browserApp);

        // The start is only recorded; no browser runs.
        SocialActions.openSourceUrl(screen, item);
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // This is the source page of the first item in the served feed.
        assertEquals("https://daily.example.com/park", browser.getDataString());
    }

    @Test
    public void sharingOutsideTheAppSendsTheItemsShortLinkToTheChosenApp() throws Exception {
        Readers.signUp("m-share@example.com");
        FlipboardActivity2 screen = home();
        Section section = Readers.feed("flipboard/source%2Fdaily-example");
        // A notes app that takes shared text is installed.
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Share");
        // The label set here is the text the share picker shows for this app, and the tap below
        // looks for it.
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(notes).nonLocalizedLabel = "Notes";
        // A plain-text share intent is matched by ACTION_SEND, the default category and
        // text/plain, so the notes activity is offered in the picker.
        IntentFilter sharesText = new IntentFilter(Intent.ACTION_SEND);
        sharesText.addCategory(Intent.CATEGORY_DEFAULT);
        sharesText.addDataType("text/plain");
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(notes, sharesText);

        SocialActions.shareItem(screen, section.getItems().get(0), section, "test");
        tap(screen, "Notes");
        // The share completes asynchronously, so the test waits until either an activity is
        // started or the message bar shows something; either one ends the wait.
        awaitTrue(() -> shadowOf(screen).peekNextStartedActivity() != null || lastMessage() != null);
        // A message here would mean the share failed instead of starting the app.
        assertEquals(null, lastMessage()); // no error shown
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.example.notes", sent.getComponent().getPackageName());
        // The shared text must hold a short link from the test link host. (?s) lets .* cross line
        // breaks, and the text is also the failure message, so a failure shows what was sent.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).matches("(?s).*https://shortlink\\.example/s/.*"));
    }

    @Test
    public void sharingWithACommentOpensTheComposerForTheSignedInAccount() throws Exception {
        Readers.signUp("m-compose@example.com");
        FlipboardActivity2 screen = home();
        Section section = Readers.feed("flipboard/source%2Fdaily-example");

        SocialActions.shareItem(screen, section.getItems().get(0), section, "test");
        // The picker row labelled with the display name of the "flipboard" service config is the
        // one for sharing with a comment.
        tap(screen, FlipboardManager.getInstance().getConfigService("flipboard").displayName());
        Intent compose = shadowOf(screen).getNextStartedActivity();
        assertEquals(ComposeActivity.class.getName(), compose.getComponent().getClassName());
        // The composer gets the service id as an extra, so it posts for that account.
        assertEquals("flipboard", compose.getStringExtra("flipboard.extra.post.service.id"));
    }

    @Test
    public void readLaterWithoutAServiceAsksToSignInToOne() throws Exception {
        // A freshly signed-up reader, so no read-later service is connected yet.
        FlipboardActivity2 screen = Readers.signUp("m-later@example.com");
        Section section = Readers.feed("flipboard/source%2Fdaily-example");

        SocialActions.readLater(screen, section.getItems().get(0), section);
        // Accepts the dialog asking the reader to sign in to a service.
        confirm();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReadLaterActivity.class.getName(), next.getComponent().getClassName());
        // The sign-in screen is asked to close once the login succeeds, which returns the reader
        // to this screen.
        assertTrue(next.getBooleanExtra("finishOnSuccessfulLogin", false));
        assertEquals(section.getItems().get(0), screen.feedItem); // saved once the sign-in comes back
    }

    @Test
    public void mutingASourceDomainHidesEveryItemFromIt() throws Exception {
        FlipboardActivity2 screen = Readers.signUp("m-mute@example.com");
        Section section = Readers.feed("flipboard/source%2Fdaily-example");
        // The last item is muted and the first item is checked. The two share a source domain, so
        // the first item becoming hidden shows that the whole domain is hidden, not just one item.
        FeedItem park = section.getItems().get(section.getItems().size() - 1), rain = section.getItems().get(0);
        AtomicBoolean muted = new AtomicBoolean();

        SocialActions.muteSourceDomain(screen, park, v -> muted.set(true), null);
        // Nothing is hidden until the confirmation dialog is accepted.
        assertFalse(FlipboardManager.getInstance().getUser().isHidden(rain));
        confirm();
        // The callback passed in runs once the mute is confirmed.
        assertTrue(muted.get());
        // Both items come from the same domain, which the check above relies on.
        assertEquals(park.getSourceDomain(), rain.getSourceDomain());
        assertTrue(FlipboardManager.getInstance().getUser().isHidden(rain));
    }

    @Test
    public void reportingAnItemHidesItAndReportingAUserIsThanked() throws Exception {
        FlipboardActivity2 screen = Readers.signUp("m-report@example.com");
        Section section = Readers.feed("flipboard/source%2Fdaily-example");
        FeedItem item = section.getItems().get(0);

        // Reporting an item as offensive from the not-interested sheet hides it once confirmed.
        ItemActionMenus.showNotInterestedSheet(screen, item, section, "test", "offensive", "offensive");
        confirm();
        assertTrue(FlipboardManager.getInstance().getUser().isHidden(item));

        // A second feed, whose first two items come from the same author.
        Section science = Readers.feed("flipboard/topic%2Fscience");
        FeedItem photo = science.getItems().get(0);
        SocialActions.ContentFlagger.reportUser(screen, photo.getUserid(), photo.getAuthorUsername(), science);
        confirm();
        // The thank-you message comes after the report request completes, so the test waits for
        // it.
        awaitTrue(() -> screen.getString(flipboard.app.R.string.thank_you_feedback).equals(lastMessage()));
        assertTrue(FlipboardManager.getInstance().getUser().isMuted(science.getItems().get(1))); // the same author's album
    }

    /** The home screen, whose bottom sheet the share picker opens in. */
    private static FlipboardActivity2 home() throws Exception {
        // The first-launch login runs before the launch, and the share tests rely on this order.
        FlipboardManager.getInstance().onFirstLaunchLogin();
        return (FlipboardActivity2) Screens.launch();
    }

    /** Taps the row of the open sheet that shows the label. */
    private static void tap(FlipboardActivity2 screen, String label) {
        // Runs pending main-thread work so the sheet opened by the previous call is on screen
        // before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        View view = find(screen.getWindow().getDecorView(), label);
        // The label is in the failure message, so a missing row says which label was looked for.
        assertTrue("no " + label + " on screen", view != null);
        ((View) view.getParent()).performClick();
        // Runs the work the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // The search is depth first and returns the first match in child order. contentEquals
        // compares characters, so styled text with the same characters also matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // A view that is not a ViewGroup fails the loop condition at once and falls through to
        // null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Presses the positive button of the dialog on screen. */
    static void confirm() {
        // The dialog is shown by posted work, so the looper is run before the latest dialog is
        // fetched. The cast assumes that dialog is an AlertDialog.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted, such as the hide or mute request it starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the last message the screen's message bar showed. */
    private static String lastMessage() {
        // Before any toast there is no message, and null is what the share test takes to mean no
        // error.
        if (ShadowToast.getLatestToast() == null) {
            return null;
        }
        // The message bar is shown as a toast with a custom view whose second child holds the
        // text; this code assumes that layout.
        ViewGroup bar = (ViewGroup) ShadowToast.getLatestToast().getView();
        return ((TextView) bar.getChildAt(1)).getText().toString();
    }
}
