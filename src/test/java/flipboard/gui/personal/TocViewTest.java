package flipboard.gui.personal;

import static flipboard.app.Screens.awaitTrue;

import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import flipboard.activities.FlipboardActivity2;
import flipboard.app.SignIn;
import flipboard.app.Screens;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.UserSessionManager;

/** J41: the "following" grid lists the followed sections in the user's order; moving and unfollowing show at once. */
@RunWith(RobolectricTestRunner.class)
public class TocViewTest {

    @Test
    public void theGridFollowsMovesAndUnfollows() throws Exception {
        Activity screen = SignIn.newAccount("n41@example.com");
        UserSessionManager user = FlipboardManager.getInstance().getUser();
        Section science = user.followSection(new Section("flipboard/topic%2Fscience", "topic", "Science", "flipboard", null, false), true, false, "test", null, null);
        user.followSection(new Section("flipboard/source%2Fdaily-example", "feed", "The Daily Example", "flipboard", null, false), true, false, "test", null, null);
        TocView toc = new TocView((FlipboardActivity2) screen, false);
        screen.setContentView(toc.contentView);
        awaitTrue(() -> before(Screens.texts(screen), "#Science", "The Daily Example"));

        // "Move to top" on the last tile, as its options menu does.
        user.moveSection(user.sections.size() - 1, user.sections.indexOf(science));
        awaitTrue(() -> before(Screens.texts(screen), "The Daily Example", "#Science"));
        // "Unfollow" on a tile, confirmed.
        user.unfollowSection(science, "toc", null, null);
        awaitTrue(() -> !contains(Screens.texts(screen), "#Science") && contains(Screens.texts(screen), "The Daily Example"));
    }

    private static boolean contains(List<String> texts, String title) {
        return index(texts, title) >= 0;
    }

    private static boolean before(List<String> texts, String first, String second) {
        return contains(texts, first) && index(texts, first) < index(texts, second);
    }

    private static int index(List<String> texts, String title) {
        for (int i = 0; i < texts.size(); i++) {
            if (texts.get(i).equalsIgnoreCase(title)) {
                return i;
            }
        }
        return -1;
    }
}
