package flipboard.gui.section;

import static flipboard.app.Screens.awaitTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import flipboard.activities.GenericFragmentActivity;
import flipboard.app.SignIn;
import flipboard.app.Screens;
import flipboard.util.FlipboardIntents;

/** J32: "find people to follow" lists the people the server suggests. */
@RunWith(RobolectricTestRunner.class)
public class FindFriendsFragmentTest {

    @Test
    public void findPeopleListsTheSuggestedUsers() throws Exception {
        Activity screen = SignIn.newAccount("n32@example.com");
        FlipboardIntents.startFindPeople(screen, null, "test");
        Intent intent = shadowOf(screen).getNextStartedActivity();
        Activity people = Robolectric.buildActivity(GenericFragmentActivity.class, intent).setup().get();
        awaitTrue(() -> Screens.texts(people).contains("Bob Example"));
    }
}
