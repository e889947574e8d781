/*
 * Covers a magazine owner's edits against the server: updating the title and description, the
 * privacy switch on the settings sheet, e-mail invites to contributors, and renaming then deleting
 * from the profile page. Each test signs up a fresh account and makes its own single magazine
 * through the client, so reading the user's magazines back from the server can take the first
 * entry. newMagazine also adds the magazine to the local user. editSheet walks a profile tile's
 * options menu to open that magazine's settings dialog.
 */
package flipboard.gui.board;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import flipboard.activities.FlipboardActivity2;
import flipboard.activities.ProfileActivity;
import flipboard.app.R;
import flipboard.app.Screens;
import flipboard.app.SignIn;
import flipboard.model.Magazine;
import flipboard.service.FlapNetwork;
import flipboard.service.FlipboardManager;
import flipboard.service.MagazineVisibility;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;

/** J37, J38: a magazine's owner edits its details and privacy, renames and deletes it from the profile page, and invites contributors by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class MagazineEditActionsTest {

    @Test
    public void editTheTitleAndDescription() throws Exception {
        FlipboardActivity2 screen = (FlipboardActivity2) SignIn.newAccount("n37@example.com");
        Magazine magazine = newMagazine("Seed Notes");
        Section section = new Section(magazine.remoteid, "magazine", magazine.title, "flipboard", null, false);

        // The update goes out asynchronously, so the server's list is polled until both fields
        // match.
        MagazineEditActionsKt.updateMagazineDetails(screen, magazine, section, "Seeds", "What grows", UsageEvent.MethodEventData.overflow_menu, "test");
        FlapNetwork client = FlipboardManager.getInstance().getFlapClient2().getClient();
        String uid = FlipboardManager.getInstance().getUser().userId;
        awaitTrue(() -> {
            // get(0) picks this magazine because the new account has created only this one.
            Magazine onServer = client.getUserMagazines(uid).toBlocking().first().magazines.get(0);
            return "Seeds".equals(onServer.title) && "What grows".equals(onServer.description);
        });
    }

    @Test
    public void makeAMagazinePrivateFromItsSettings() throws Exception {
        FlipboardActivity2 screen = (FlipboardActivity2) SignIn.newAccount("n37p@example.com");
        Magazine magazine = newMagazine("Pond Notes");
        Section section = new Section(magazine.remoteid, "magazine", magazine.title, "flipboard", null, false);

        // The magazine's settings sheet (its "Edit" menu entry), then Privacy and its switch.
        MagazineEditActionsKt.showMagazineSettingsMenu(screen, section, magazine, UsageEvent.MethodEventData.overflow_menu, "test");
        // The assertion fails the test here if the Privacy row cannot be tapped in the latest
        // dialog's window.
        assertTrue(Screens.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), screen.getString(R.string.magazine_menu_privacy)));
        // The toggle is looked up again in the latest dialog after the tap, and its click must
        // turn the magazine private on the server.
        ShadowDialog.getLatestDialog().findViewById(R.id.magazine_action_privacy_toggle).performClick();
        FlapNetwork client = FlipboardManager.getInstance().getFlapClient2().getClient();
        String uid = FlipboardManager.getInstance().getUser().userId;
        awaitTrue(() -> client.getUserMagazines(uid).toBlocking().first().magazines.get(0).magazineVisibility == MagazineVisibility.privateMagazine);
    }

    @Test
    public void inviteContributorsSendsAnEmailWithAnInviteLink() throws Exception {
        FlipboardActivity2 screen = (FlipboardActivity2) SignIn.newAccount("n38@example.com");
        // the name as given on sign-up's details page, once the app's accounts have it
        FlipboardManager.getInstance().getFlapClient2().getClient().updateUserProfile("Nina Green", null, null, null, false).toBlocking().first();
        // refreshUserInfo pulls the updated profile into the local accounts, and the wait below
        // watches the flipboard account until the name arrives.
        FlipboardManager.getInstance().getUser().refreshUserInfo(null);
        awaitTrue(() -> "Nina Green".equals(FlipboardManager.getInstance().getUser().getAccountForService("flipboard").getName()));
        Magazine magazine = newMagazine("Garden Notes");

        // The system's share chooser, through which the app hands the e-mail to a mail app.
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "ChooserActivity";
        // Robolectric's package manager knows only the entries a test adds, so a resolve entry is
        // registered for the chooser intent.
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        MagazineEditActionsKt.inviteContributors(magazine, screen, "test");
        // The invite is built asynchronously, so the test waits until an activity has been started
        // before reading it.
        awaitTrue(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // The started activity is the chooser. The e-mail itself is the intent wrapped in its
        // EXTRA_INTENT.
        Intent email = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String body = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        Matcher link = Pattern.compile("https://shortlink\\.example/s/[0-9a-z]+").matcher(body);
        assertTrue(body, link.find());
        // Lengthening the short link found in the body through the client shows where it leads.
        // That URL must carry an invite token.
        String longLink = FlipboardManager.getInstance().getFlapClient2().getClient().lengthenURL(link.group()).toBlocking().first().result.url;
        assertTrue(longLink, longLink.contains("inviteToken="));
    }

    @Test
    public void aRenamedMagazineIsDeletedUnderItsNewTitleAndLeavesTheOpenProfile() throws Exception {
        SignIn.newAccount("n37d@example.com");
        // The magazine is made through the client alone, without adding it to the local user, so
        // the profile can show it only after the fresh sign-in below.
        FlipboardManager.getInstance().getFlapClient2().getClient().createMagazine("Tide Pools", null, "public").toBlocking().first();
        SignIn.signIn("n37d@example.com", "secret-1"); // signed in, the app fetches the user's magazines
        // The profile page is built after that sign-in, so its grid is drawn from the fetched
        // magazines.
        Activity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The tile's Edit sheet: Title, the new one typed, OK.
        assertTrue(Screens.tap(editSheet(profile, "Tide Pools"), profile.getString(R.string.magazine_editing_edit_title)));
        AlertDialog titleDialog = ShadowAlertDialog.getLatestAlertDialog();
        // The new title is typed into the EditText found in the title dialog, and the positive
        // button sends the rename.
        Screens.find(titleDialog.getWindow().getDecorView(), EditText.class).setText("Rock Pools");
        titleDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The sheet again: Delete asks by the new title; confirmed, the tile leaves the open profile page.
        assertTrue(Screens.tap(editSheet(profile, "Rock Pools"), profile.getString(R.string.action_sheet_delete_section)));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation must name the new title, which shows the rename reached the app before
        // the delete.
        assertEquals("Delete Rock Pools? This cannot be undone.", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitTrue(() -> !Screens.texts(profile).contains("Rock Pools"));
    }

    /** The settings sheet of the profile grid's tile that shows the title: its options button, then "Edit <title>". */
    private static View editSheet(Activity profile, String title) throws Exception {
        // The tile may appear only after the magazines load, so the test waits for its title text
        // first.
        awaitTrue(() -> Screens.shownText(profile.getWindow().getDecorView(), title) != null);
        View tile = Screens.shownText(profile.getWindow().getDecorView(), title);
        // Climbs from the title's text view through its parents. The first ancestor that holds the
        // options button is taken as the tile.
        while (tile.findViewById(R.id.magazine_tile_options) == null) {
            tile = (View) tile.getParent();
        }
        tile.findViewById(R.id.magazine_tile_options).performClick();
        // The options button opens a popup window. Its ListView holds the menu items, and the row
        // titled Edit followed by the magazine title is clicked.
        ListView menu = Screens.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString().equals("Edit " + title)) {
                menu.performItemClick(null, i, i);
            }
        }
        // Draining the main looper lets the click open the settings sheet, which is then the
        // latest dialog, and its window is returned to the caller.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Makes a magazine as the create-magazine screen does. */
    private static Magazine newMagazine(String title) {
        // toBlocking().first() waits for the server's reply, so the magazine returned already has
        // its remote id.
        Magazine magazine = FlipboardManager.getInstance().getFlapClient2().getClient().createMagazine(title, null, "public").toBlocking().first().getMagazine();
        FlipboardManager.getInstance().getUser().addMagazine(magazine);
        return magazine;
    }
}
