package flipboard.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import flipboard.app.SignIn;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/** J31: the Follow button follows a section and its "following" state unfollows it. */
@RunWith(RobolectricTestRunner.class)
public class FollowButtonTest {

    @Test
    public void followThenUnfollowASection() throws Exception {
        Activity screen = SignIn.newAccount("n31@example.com");
        Section section = new Section("flipboard/source%2Fdaily-example", "feed", "The Daily Example", "flipboard", null, false);
        FollowButton button = new FollowButton(screen);
        button.setSection(section);

        button.findViewById(R.id.follow_button_internal).performClick();
        assertTrue(section.isFollowed());
        assertTrue(FlipboardManager.getInstance().getUser().sections.contains(section));

        button.findViewById(R.id.following_button_internal).performClick();
        assertFalse(section.isFollowed());
        assertFalse(FlipboardManager.getInstance().getUser().sections.contains(section));
    }
}
