/*
 * Checks contributor invites across two accounts. A new account creates a public magazine and gets
 * invite links from the shorten-section call. A second seeded account then opens both links, must
 * see an accept dialog each time, and accepts only the last one. The server's contributor list is
 * polled until it holds one member. The owner then signs back in and, once its magazines are
 * fetched, opens the magazine's options; the resulting screen must list the owner, the member
 * count, the new contributor and the invite entry.
 */
package flipboard.activities;

import static flipboard.app.Screens.awaitTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import flipboard.app.Screens;
import flipboard.app.SignIn;
import flipboard.model.Magazine;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.service.FlapNetwork;
import flipboard.service.FlipboardManager;
import flipboard.util.FlipboardIntents;

/** J38: a user accepts a magazine's invite from its link; the owner's contributors screen lists him and offers to invite more. */
@RunWith(RobolectricTestRunner.class)
public class MagazineContributorsFragmentTest {

    @Test
    public void anInvitedUserAcceptsFromEitherLinkAndTheOwnersContributorsScreenListsHim() throws Exception {
        Activity screen = SignIn.newAccount("n38c@example.com");
        FlapNetwork client = FlipboardManager.getInstance().getFlapClient2().getClient();
        // toBlocking().first() waits for the first result of the network call, so the magazine
        // exists on the server before the invite is made.
        Magazine magazine = client.createMagazine("Rock Pools", null, "public").toBlocking().first().getMagazine();
        // The invite's links: the magazine's, with the invite token, and its short link.
        ShortenSectionResponse invite = client.shortenSection(magazine.remoteid, magazine.title, null, "inviteToContribute").toBlocking().first();
        // Bob opens each: the magazine asks him to accept; he accepts the second time.
        SignIn.signIn("bob@example.com", "bob-pass");
        // Run after switching accounts, before any link is opened, as a first launch would.
        FlipboardManager.getInstance().onFirstLaunchLogin();
        // Both the full invite link (result) and its permalink are tried. Each round resets the
        // shadow's latest dialog, so the wait passes only on a dialog that this link opened.
        for (String link : Arrays.asList(invite.result, invite.getPermalink())) {
            ShadowAlertDialog.reset();
            Screens.link(link);
            awaitTrue(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        }
        // Only the dialog left by the last link is accepted; the first one just proves that the
        // prompt appears.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server is polled rather than the screen, because the acceptance is sent
        // asynchronously; size 1 means the single invited account.
        awaitTrue(() -> client.magazineContributors(magazine.remoteid).toBlocking().first().contributors.size() == 1);
        SignIn.signIn("n38c@example.com", "secret-1");
        awaitTrue(() -> FlipboardManager.getInstance().getUser().getMagazine(magazine.remoteid) != null); // the user's magazines, fetched

        // As the magazine's settings sheet opens it ("Edit contributors"): the owner may invite.
        FlipboardIntents.openSectionOptions(screen, magazine.remoteid, "test");
        // The options intent is taken from what the owner's screen started and is hosted in
        // GenericFragmentActivity, as the app does.
        Activity contributors = Robolectric.buildActivity(GenericFragmentActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        awaitTrue(() -> Screens.texts(contributors).containsAll(Arrays.asList("Invite contributors", "Owner", "n38c", "1 member", "Bob Example")));
    }
}
