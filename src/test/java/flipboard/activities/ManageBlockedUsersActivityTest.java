package flipboard.activities;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import flipboard.app.SignIn;
import flipboard.app.R;
import flipboard.app.Screens;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.service.FlipboardManager;

/** J33: a blocked user is listed on the blocked-users screen; unchecking and saving unblocks. */
@RunWith(RobolectricTestRunner.class)
public class ManageBlockedUsersActivityTest {

    @Test
    public void aBlockedUserIsListedAndUncheckingAndSavingUnblocksHim() throws Exception {
        SignIn.newAccount("n33@example.com");
        // Bob is the second seeded user: id 101 on the server. Blocked as a comment's "block user" does.
        FlipboardManager.getInstance().getFlapClient2().getClient().block(Collections.singletonList("101"), "flipboard").toBlocking().first();

        ManageBlockedUsersActivity screen = Robolectric.buildActivity(ManageBlockedUsersActivity.class).setup().get();
        awaitTrue(() -> Screens.texts(screen).contains("Bob Example"));
        ListView list = screen.findViewById(R.id.blocked_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        FLToolbar toolbar = screen.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.save, 0));
        awaitTrue(screen::isFinishing);
        assertTrue(FlipboardManager.getInstance().getFlapClient2().getClient().blocks("flipboard").toBlocking().first().items.isEmpty());
    }
}
