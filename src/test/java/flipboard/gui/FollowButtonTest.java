/*
 * A Robolectric test that opens a section through a link, follows it with the toolbar's
 * FollowButton, cancels an unfollow, then confirms one. It checks both the user's sections,
 * matched by remote id, and which of the button's two internal views is shown. Each tap idles the
 * main looper, and each unfollow answers the confirmation dialog through answerUnfollow.
 */
package flipboard.gui;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import flipboard.app.R;
import flipboard.app.Screens;
import flipboard.app.SignIn;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/** J31: the section screen's toolbar carries the Follow button: it follows the section and its "following" state unfollows it. */
@RunWith(RobolectricTestRunner.class)
public class FollowButtonTest {

    /**
     * The link below carries this id URL-encoded once more, so "%2F" appears there as "%252F".
     */
    private static final String DAILY = "flipboard/source%2Fdaily-example";

    @Test
    public void followThenUnfollowFromTheSectionScreen() throws Exception {
        SignIn.newAccount("n31@example.com");
        Activity daily = Screens.link("flipboard://showSection/flipboard%2Fsource%252Fdaily-example");
        // The section is waited on until its story shows, so the toolbar's button is in place
        // before it is looked up.
        awaitTrue(() -> Screens.texts(daily).contains("City opens a new park"));
        FollowButton button = Screens.shown(daily, FollowButton.class);
        View follow = button.findViewById(R.id.follow_button_internal);
        View following = button.findViewById(R.id.following_button_internal);
        if (following.isShown()) { // opening the section may have followed it already
            unfollow(following);
        }

        follow.performClick();
        // Idling lets the follow take effect before both the user's sections and the button's
        // views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(followed());
        assertTrue(following.isShown());

        answerUnfollow(following, DialogInterface.BUTTON_NEGATIVE); // the unfollow asked for and then cancelled keeps the section
        assertTrue(followed());

        unfollow(following);
        assertFalse(followed());
        assertTrue(follow.isShown());
    }

    private static void unfollow(View following) {
        answerUnfollow(following, DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps "following" and answers its unfollow confirmation with the button. */
    private static void answerUnfollow(View following, int button) {
        following.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmation is taken as the latest alert dialog, so it must have been shown by the
        // tap above.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean followed() {
        for (Section section : FlipboardManager.getInstance().getUser().sections) {
            // The search returns true at the first section whose table-of-contents remote id
            // equals DAILY, and false if none does.
            if (section.tocSection.getRemoteid().equals(DAILY)) {
                return true;
            }
        }
        return false;
    }
}
