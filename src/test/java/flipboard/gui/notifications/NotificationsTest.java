package flipboard.gui.notifications;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import flipboard.app.Screens;
import flipboard.app.SignIn;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;

/** The notifications inbox: what other people did that concerns the user. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Test
    public void aNewFollowerShowsInTheFollowedUsersNotifications() throws Exception {
        Screens.launch();
        FlipboardManager manager = FlipboardManager.getInstance();
        SignIn.signUp("l15-followed@example.com");
        String followed = manager.getUser().userId;
        SignIn.signUp("l15-follower@example.com");
        manager.getFlapClient2().getClient().follow(Collections.singletonList(followed), "flipboard", null).toBlocking().first();

        SignIn.signUp("l15-followed@example.com"); // signs in again with the same email and password
        assertEquals(followed, manager.getUser().userId);
        // As a notification link does: the inbox is refreshed when it is stale.
        Section inbox = manager.getUser().getNotificationsSection();
        SectionUpdater.refreshSectionIfStale(inbox, false);
        awaitTrue(() -> !inbox.getItems().isEmpty() && !inbox.updating.get());
        FeedItem notification = inbox.getItems().get(0);
        assertTrue(notification.getText(), notification.getText().endsWith("followed you"));
    }
}
