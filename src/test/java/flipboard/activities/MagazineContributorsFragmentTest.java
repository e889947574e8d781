package flipboard.activities;

import static flipboard.app.Screens.awaitTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import flipboard.app.Screens;
import flipboard.app.SignIn;
import flipboard.model.Magazine;
import flipboard.service.FlapNetwork;
import flipboard.service.FlipboardManager;
import flipboard.util.FlipboardIntents;

/** J38: the contributors screen lists the magazine's owner and the contributors the server has. */
@RunWith(RobolectricTestRunner.class)
public class MagazineContributorsFragmentTest {

    @Test
    public void theContributorsScreenListsTheOwnerAndAnAcceptedContributor() throws Exception {
        Activity screen = SignIn.newAccount("n38c@example.com");
        FlapNetwork client = FlipboardManager.getInstance().getFlapClient2().getClient();
        Magazine magazine = client.createMagazine("Rock Pools", null, "public").toBlocking().first().getMagazine();
        String invite = client.shortenSection(magazine.remoteid, magazine.title, null, "inviteToContribute").toBlocking().first().getPermalink();
        // Bob accepts the invite.
        SignIn.signIn("bob@example.com", "bob-pass");
        client.acceptInviteToContribute(magazine.magazineTarget, Uri.parse(invite).getQueryParameter("inviteToken")).toBlocking().first();
        SignIn.signIn("n38c@example.com", "secret-1");

        // As the magazine's settings sheet opens it ("Edit contributors").
        FlipboardIntents.openSectionOptions(screen, magazine.remoteid, "test");
        Activity contributors = Robolectric.buildActivity(GenericFragmentActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        awaitTrue(() -> Screens.texts(contributors).containsAll(Arrays.asList("Owner", "n38c", "1 member", "Bob Example")));
    }
}
