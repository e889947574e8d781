/*
 * Exercises blocking from both ends. A new account opens the second seeded user's profile by deep
 * link, waits for a known story, triggers the block toggle in the toolbar menu and confirms the
 * dialog. It then polls the menu until the title reads Unblock, and checks that the server lists
 * exactly one block. Next it opens the blocked-users screen, unchecks the only row and saves. The
 * screen must finish, and the server's block list must then be empty.
 */
package flipboard.activities;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import flipboard.app.SignIn;
import flipboard.app.R;
import flipboard.app.Screens;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.service.FlapNetwork;
import flipboard.service.FlipboardManager;

/** J33: a user blocked from his profile's menu (which then offers Unblock) is listed on the blocked-users screen; unchecking and saving unblocks. */
@RunWith(RobolectricTestRunner.class)
public class ManageBlockedUsersActivityTest {

    @Test
    public void blockFromAProfileThenUnblockOnTheBlockedUsersScreen() throws Exception {
        SignIn.newAccount("n33@example.com");
        FlapNetwork client = FlipboardManager.getInstance().getFlapClient2().getClient();
        // Bob's profile (Bob is the second seeded user: id 101 on the server).
        Activity bob = Screens.link("flipboard://showSection/flipboard%2Fuser%252F101");
        // Waiting for a story text ensures the menu is checked only after the profile's content
        // has loaded.
        awaitTrue(() -> Screens.texts(bob).contains("A new phone battery lasts a week"));
        FLToolbar profileToolbar = Screens.shown(bob, FLToolbar.class);
        assertTrue(profileToolbar.getMenu().findItem(R.id.section_block_user_toggle).isVisible());
        // performIdentifierAction returns true only when the item was handled. The confirmation
        // dialog can be read only after the looper is idled.
        assertTrue(profileToolbar.getMenu().performIdentifierAction(R.id.section_block_user_toggle, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the profile's menu, opened again once the block is done, offers to unblock
        awaitTrue(() -> {
            // Each poll hides and reshows the overflow menu so the title reflects the finished
            // block. The title is a CharSequence, hence contentEquals.
            profileToolbar.hideOverflowMenu();
            profileToolbar.showOverflowMenu();
            shadowOf(Looper.getMainLooper()).idle();
            return "Unblock Bob Example".contentEquals(profileToolbar.getMenu().findItem(R.id.section_block_user_toggle).getTitle());
        });
        // The server, not the screen, confirms that exactly one block exists.
        assertEquals(1, client.blocks("flipboard").toBlocking().first().items.size());

        ManageBlockedUsersActivity screen = Robolectric.buildActivity(ManageBlockedUsersActivity.class).setup().get();
        awaitTrue(() -> Screens.texts(screen).contains("Bob Example"));
        ListView list = screen.findViewById(R.id.blocked_list);
        // Clicking row 0 toggles the check of the only listed user, marking that user for
        // unblocking.
        list.performItemClick(list.getChildAt(0), 0, 0);
        FLToolbar toolbar = screen.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.save, 0));
        // The screen finishing is the sign that save has run; only then is the server asked for an
        // empty list.
        awaitTrue(screen::isFinishing);
        assertTrue(client.blocks("flipboard").toBlocking().first().items.isEmpty());
    }
}
