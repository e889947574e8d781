/*
 * Drives the followed-sections grid through follow, move and unfollow, then checks that the server
 * kept the result. A TocView is set as the activity's content, so its tile titles can be read in
 * screen order. The follows, the move and the unfollow all go through UserSessionManager. After
 * that the server's saved TOC must match an exact id list. Local data is then cleared and the user
 * signs in again, and both the rebuilt section list and a new grid must show the same order. The
 * index helpers compare titles ignoring case because topic tiles show a "#" name.
 */
package flipboard.gui.personal;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import flipboard.activities.FlipboardActivity2;
import flipboard.app.SignIn;
import flipboard.app.Screens;
import flipboard.model.TocSection;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;
import flipboard.service.UserSessionManager;

/**
 * J41: the "following" grid lists the followed sections in the user's order; moving and unfollowing
 * show at once, and the server keeps them for the user's next sign-in on a cleared install.
 */
@RunWith(RobolectricTestRunner.class)
public class TocViewTest {

    @Test
    public void theGridFollowsMovesAndUnfollowsAndTheServerKeepsThem() throws Exception {
        Activity screen = SignIn.newAccount("n41@example.com");
        UserSessionManager user = FlipboardManager.getInstance().getUser();
        // A new user's grid: the user has only the cover stories, which the grid leaves out.
        TocView toc = new TocView((FlipboardActivity2) screen, false);
        // The grid must be the content view so that Screens.texts sees its tiles.
        screen.setContentView(toc.contentView);
        // Sections are followed in order, so before any move the user's list is cover stories,
        // Science, Daily Example, Gardeners.
        Section science = user.followSection(new Section("flipboard/topic%2Fscience", "topic", "Science", "flipboard", null, false), true, false, "test", null, null);
        Section daily = user.followSection(new Section("flipboard/source%2Fdaily-example", "feed", "The Daily Example", "flipboard", null, false), true, false, "test", null, null);
        user.followSection(new Section("flipboard/community%2Fgardeners", "community", "Gardeners", "flipboard", null, false), true, false, "test", null, null);
        awaitTrue(() -> before(Screens.texts(screen), "#Science", "The Daily Example"));
        // Its tile keeps the first item with an image, once the section's items are in.
        SectionUpdater.refreshSectionWithLimit(daily, 2);
        awaitTrue(() -> daily.loaded);
        assertEquals("City opens a new park", daily.tocItem.getTitle());

        // "Move to top" on the second tile, as its options menu does: moveSection(i + 1, 1).
        user.moveSection(1 + 1, 1);
        awaitTrue(() -> before(Screens.texts(screen), "The Daily Example", "#Science"));
        // "Unfollow" on a tile, confirmed.
        user.unfollowSection(science, "toc", null, null);
        awaitTrue(() -> !contains(Screens.texts(screen), "#Science") && contains(Screens.texts(screen), "The Daily Example"));

        // The server keeps the TOC (cover stories first) in the user's state ...
        List<String> kept = Arrays.asList(Section.HOME_ID, "flipboard/source%2Fdaily-example", "flipboard/community%2Fgardeners");
        // The saved TOC must equal kept exactly and in order; it is polled because the state
        // reaches the server later.
        awaitTrue(() -> ids(FlipboardManager.getInstance().getFlapClient2().getClient().getUserState(null).toBlocking().first().state.data.tocSections).equals(kept));
        // ... and signed in again on a cleared install, the user has the same sections in the same order.
        FlipboardManager.getInstance().clearUserData();
        Activity again = SignIn.existing("n41@example.com", "secret-1");
        awaitTrue(() -> remoteIds(FlipboardManager.getInstance().getUser().sections).equals(kept));
        TocView grid = new TocView((FlipboardActivity2) again, false);
        again.setContentView(grid.contentView);
        awaitTrue(() -> before(Screens.texts(again), "The Daily Example", "Gardeners") && !contains(Screens.texts(again), "#Science"));
    }

    /**
     * Maps TOC entries to remote ids in order, and returns an empty list when the server sent no
     * TOC.
     */
    private static List<String> ids(List<TocSection> toc) {
        List<String> ids = new ArrayList<>();
        if (toc != null) {
            for (TocSection tocSection : toc) {
                ids.add(tocSection.getRemoteid());
            }
        }
        return ids;
    }

    /**
     * Maps the user's sections to remote ids, in the same form as ids, so the two lists can be
     * compared.
     */
    private static List<String> remoteIds(List<Section> sections) {
        List<String> ids = new ArrayList<>();
        for (Section section : sections) {
            ids.add(section.tocSection.getRemoteid());
        }
        return ids;
    }

    private static boolean contains(List<String> texts, String title) {
        return index(texts, title) >= 0;
    }

    /**
     * Both titles must be shown with first earlier. If second is absent its index is -1 and the
     * result is false; the contains check stops an absent first (-1) from passing as earlier.
     */
    private static boolean before(List<String> texts, String first, String second) {
        return contains(texts, first) && index(texts, first) < index(texts, second);
    }

    /**
     * Matches whole titles ignoring case, so "#SCIENCE" matches "#Science"; returns -1 when
     * nothing matches.
     */
    private static int index(List<String> texts, String title) {
        for (int i = 0; i < texts.size(); i++) {
            if (texts.get(i).equalsIgnoreCase(title)) {
                return i;
            }
        }
        return -1;
    }
}
