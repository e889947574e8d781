/*
 * Checks that a follow made by one account shows up as a notification for the account that was
 * followed. Accounts are switched by signing up with an email that was used before, which signs
 * back into that account. The first test refreshes the inbox section directly and reads its newest
 * item. The second launches home, waits for the unread badge, opens the inbox from the header, and
 * expects the badge to hide once the notification is shown.
 */
package flipboard.gui.notifications;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import flipboard.app.R;
import flipboard.app.Screens;
import flipboard.app.SignIn;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;
import flipboard.util.FirstLaunchHelper;

/** The notifications inbox: what other people did that concerns the user. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Test
    public void aNewFollowerShowsInTheFollowedUsersNotifications() throws Exception {
        Screens.launch();
        FlipboardManager manager = FlipboardManager.getInstance();
        SignIn.signUp("l15-followed@example.com");
        // The followed user's id is kept so that it can be followed from the second account and
        // checked after switching back.
        String followed = manager.getUser().userId;
        SignIn.signUp("l15-follower@example.com");
        // Blocking on the follow makes it exist on the server before the test switches accounts.
        manager.getFlapClient2().getClient().follow(Collections.singletonList(followed), "flipboard", null).toBlocking().first();

        SignIn.signUp("l15-followed@example.com"); // signs in again with the same email and password
        assertEquals(followed, manager.getUser().userId);
        // As a notification link does: the inbox is refreshed when it is stale.
        Section inbox = manager.getUser().getNotificationsSection();
        SectionUpdater.refreshSectionIfStale(inbox, false);
        // Waiting for the updating flag to clear as well means the first item is read after the
        // refresh ends, not partway through it.
        awaitTrue(() -> !inbox.getItems().isEmpty() && !inbox.updating.get());
        FeedItem notification = inbox.getItems().get(0);
        // The newest notification is expected first in the inbox; its text is the failure message.
        assertTrue(notification.getText(), notification.getText().endsWith("followed you"));
    }

    @Test
    public void theHomeBadgeShowsUnreadNotificationsAndItsButtonOpensTheInbox() throws Exception {
        Screens.launch();
        FlipboardManager manager = FlipboardManager.getInstance();
        SignIn.signUp("l15-home-followed@example.com");
        String followed = manager.getUser().userId;
        // These first-run calls set up the followed account's home, which the test launches after
        // the follow.
        FirstLaunchHelper.addFirstRunSections();
        manager.onFirstLaunchLogin();
        SignIn.signUp("l15-home-follower@example.com");
        manager.getFlapClient2().getClient().follow(Collections.singletonList(followed), "flipboard", null).toBlocking().first();
        SignIn.signUp("l15-home-followed@example.com");

        Activity home = Screens.launch();
        View badge = home.findViewById(R.id.home_carousel_header_main_notifications_badge);
        awaitTrue(() -> badge.getVisibility() == View.VISIBLE); // the count is fetched as the home comes forward
        home.findViewById(R.id.home_carousel_header_main_notifications_container).performClick();
        // Rows are matched by substring because the line also carries the follower's name.
        awaitTrue(() -> {
            for (String text : Screens.texts(home)) {
                if (text.contains("followed you")) {
                    return true;
                }
            }
            return false;
        });
        // Once the inbox is open, the unread count is expected to clear and the badge to hide.
        awaitTrue(() -> badge.getVisibility() != View.VISIBLE);
    }
}
