/*
 * Walks a community group's screen through joining, listing members and leaving, checking each
 * step both on screen and against the server. The group is opened from a deep link. Joining goes
 * through a dialog form, and leaving goes through a confirmation alert. Membership is read back
 * through the members helper, which asks the server again on every call so that awaitTrue can poll
 * it. Last, the locally stored section meta is checked so that it no longer marks the user as a
 * member.
 */
package flipboard.gui.community;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import flipboard.app.R;
import flipboard.app.Screens;
import flipboard.app.SignIn;
import flipboard.model.Commentary;
import flipboard.service.FlapNetwork;
import flipboard.service.FlipboardManager;

/** J34: on a community group's screen a user joins (with the profile form), sees the members, and leaves. */
@RunWith(RobolectricTestRunner.class)
public class GroupJoinViewTest {

    /**
     * The deep link opened below carries this id percent-encoded once more, so its %2F shows there
     * as %252F.
     */
    private static final String GARDENERS = "flipboard/community%2Fgardeners";

    @Test
    public void joinAGroupSeeItsMembersAndLeave() throws Exception {
        // Alice has a name, a bio and an avatar, as the join form asks.
        SignIn.existing("alice@example.com", "alice-pass");
        Activity group = Screens.link("flipboard://showSection/flipboard%2Fcommunity%252Fgardeners");
        awaitTrue(() -> Screens.texts(group).contains("My tomatoes are ripe!"));

        // The button is found by its localized label, the same string the test later expects to
        // come back after leaving.
        assertTrue(Screens.tap(group.getWindow().getDecorView(), group.getString(R.string.community_group_join_button_text)));
        // The join form is the latest dialog Robolectric recorded, so it has to be read right
        // after the tap that opened it.
        Dialog form = ShadowDialog.getLatestDialog();
        View join = form.findViewById(R.id.community_group_join_button);
        // The form's button being enabled shows that the prepared profile satisfies the form.
        assertTrue(join.isEnabled());
        join.performClick();
        // Membership is confirmed on the server first, then by the header button switching to its
        // joined label.
        awaitTrue(() -> members().contains("Alice Example"));
        awaitTrue(() -> Screens.texts(group).contains(group.getString(R.string.community_group_joined_button_text)));

        // The members sheet, from the header's member count.
        assertTrue(Screens.tap(group.getWindow().getDecorView(), "Members"));
        awaitTrue(() -> Screens.texts(group).containsAll(java.util.Arrays.asList("Alice Example", "Bob Example")));

        assertTrue(Screens.tap(group.getWindow().getDecorView(), group.getString(R.string.community_group_joined_button_text)));
        // Leaving asks for confirmation; the positive button of the latest alert confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitTrue(() -> !members().contains("Alice Example"));
        awaitTrue(() -> Screens.texts(group).contains(group.getString(R.string.community_group_join_button_text)));
        // The local copy of the section's meta must drop membership too, not only the server and
        // the screen.
        assertFalse(FlipboardManager.getInstance().getUser().findSection(GARDENERS).getMeta2().isMember());
    }

    /**
     * Asks the server, blocking, for up to 50 members of the group and returns their display names
     * in the server's order; an empty list means nobody is a member.
     */
    private static List<String> members() {
        FlapNetwork client = FlipboardManager.getInstance().getFlapClient2().getClient();
        List<String> names = new ArrayList<>();
        for (Commentary member : client.getCommunityGroupMembers(GARDENERS, 50, null).toBlocking().first().contributors) {
            names.add(member.authorDisplayName);
        }
        return names;
    }
}
