package flipboard.gui.section;

import static flipboard.app.Screens.awaitTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import flipboard.activities.GenericFragmentActivity;
import flipboard.app.R;
import flipboard.app.SignIn;
import flipboard.app.Screens;
import flipboard.gui.FollowButton;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlapNetwork;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FlipboardIntents;

/** J32: "find people to follow" lists the people the server suggests; following one reaches the server. */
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

    @Test
    public void followingSomeoneInTheListMakesTheUserTheirFollowerOnTheServer() throws Exception {
        Activity screen = SignIn.newAccount("n32-follow@example.com");
        String me = FlipboardManager.getInstance().getUser().userId;
        FlipboardIntents.startFindPeople(screen, null, "test");
        Activity people = Robolectric.buildActivity(GenericFragmentActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        awaitTrue(() -> Screens.texts(people).contains("Bob Example"));
        View row = find(people.getWindow().getDecorView(), "Bob Example");
        while (find(row, FollowButton.class) == null) {
            row = (View) row.getParent();
        }
        find(row, FollowButton.class).findViewById(R.id.follow_button_internal).performClick();

        // Bob's followers, as his followers list asks the server for them.
        FlapNetwork client = FlipboardManager.getInstance().getFlapClient2().getClient();
        String bob = null;
        for (Section followed : FlipboardManager.getInstance().getUser().sections) {
            if (followed.isProfileFeed()) {
                bob = followed.tocSection.getUserid();
            }
        }
        String followedId = bob;
        awaitTrue(() -> {
            for (FeedSectionLink follower : client.getFollowers(followedId, null).toBlocking().first().items) {
                if (me.equals(follower.userID)) {
                    return true;
                }
            }
            return false;
        });
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
