package flipboard.gui.board;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import flipboard.activities.FlipboardActivity2;
import flipboard.app.R;
import flipboard.app.Screens;
import flipboard.app.SignIn;
import flipboard.model.Magazine;
import flipboard.service.FlapNetwork;
import flipboard.service.FlipboardManager;
import flipboard.service.MagazineVisibility;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;

/** J37, J38: a magazine's owner edits its details and privacy and invites contributors by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class MagazineEditActionsTest {

    @Test
    public void editTheTitleAndDescription() throws Exception {
        FlipboardActivity2 screen = (FlipboardActivity2) SignIn.newAccount("n37@example.com");
        Magazine magazine = newMagazine("Seed Notes");
        Section section = new Section(magazine.remoteid, "magazine", magazine.title, "flipboard", null, false);

        MagazineEditActionsKt.updateMagazineDetails(screen, magazine, section, "Seeds", "What grows", UsageEvent.MethodEventData.overflow_menu, "test");
        FlapNetwork client = FlipboardManager.getInstance().getFlapClient2().getClient();
        String uid = FlipboardManager.getInstance().getUser().userId;
        awaitTrue(() -> {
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
        assertTrue(Screens.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), screen.getString(R.string.magazine_menu_privacy)));
        ShadowDialog.getLatestDialog().findViewById(R.id.magazine_action_privacy_toggle).performClick();
        FlapNetwork client = FlipboardManager.getInstance().getFlapClient2().getClient();
        String uid = FlipboardManager.getInstance().getUser().userId;
        awaitTrue(() -> client.getUserMagazines(uid).toBlocking().first().magazines.get(0).magazineVisibility == MagazineVisibility.privateMagazine);
    }

    @Test
    public void inviteContributorsSendsAnEmailWithAnInviteLink() throws Exception {
        FlipboardActivity2 screen = (FlipboardActivity2) SignIn.newAccount("n38@example.com");
        FlipboardManager.getInstance().getUser().getAccountForService("flipboard").setName("Nina Green"); // as given on sign-up's details page
        Magazine magazine = newMagazine("Garden Notes");

        // The system's share chooser, through which the app hands the e-mail to a mail app.
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "ChooserActivity";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        MagazineEditActionsKt.inviteContributors(magazine, screen, "test");
        awaitTrue(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent email = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String body = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        Matcher link = Pattern.compile("http://[^\\s/]+/s/[0-9a-z]+").matcher(body);
        assertTrue(body, link.find());
        String longLink = FlipboardManager.getInstance().getFlapClient2().getClient().lengthenURL(link.group()).toBlocking().first().result.url;
        assertTrue(longLink, longLink.contains("inviteToken="));
    }

    /** Makes a magazine as the create-magazine screen does. */
    private static Magazine newMagazine(String title) {
        Magazine magazine = FlipboardManager.getInstance().getFlapClient2().getClient().createMagazine(title, null, "public").toBlocking().first().getMagazine();
        FlipboardManager.getInstance().getUser().addMagazine(magazine);
        return magazine;
    }
}
