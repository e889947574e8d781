/*
 * Exercises a board's topic sheet end to end under Robolectric. One test creates a two-topic board
 * through the network client, opens its sheet on a profile screen, unticks a topic and taps Done.
 * The other builds a board from the home carousel's board creator, then adds a topic through the
 * same sheet. Both tests judge the outcome on the server. Each polls getBoardInfo through
 * awaitTrue until the board's subsection count matches, because the change is sent asynchronously
 * after Done.
 */
package flipboard.gui.board;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import flipboard.activities.FlipboardActivity2;
import flipboard.activities.ProfileActivity;
import flipboard.app.R;
import flipboard.app.Screens;
import flipboard.app.SignIn;
import flipboard.model.TocSection;
import flipboard.service.FlapNetwork;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;

/** J39: customizing a board loads its topics, and the topic the user unticks goes to the server on "Done". */
@RunWith(RobolectricTestRunner.class)
public class TopicCustomizeSheetTest {

    @Test
    public void removeATopicFromABoard() throws Exception {
        SignIn.newAccount("n39@example.com");
        FlapNetwork client = FlipboardManager.getInstance().getFlapClient2().getClient();
        // Blocking on the call makes the board exist on the server before any screen opens; the
        // first result carries the boardId that the final check queries.
        TocSection board = client.createBagBoard("Things I read", null,
                Arrays.asList("flipboard/topic%2Fscience", "flipboard/topic%2Ftechnology")).toBlocking().first().getResults().get(0);

        // The board's "Edit sources" sheet, as its menu on the profile page opens it.
        FlipboardActivity2 screen = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The sheet is shown directly on a bare ProfileActivity, so the test does not have to
        // locate the board's menu on screen.
        BoardActions.showSectionSheet(screen, new Section(board), UsageEvent.MethodEventData.overflow_menu, "test");
        // The topics load asynchronously, so the tap waits until the tag is on screen; tap returns
        // false when no matching text is found.
        awaitTrue(() -> Screens.texts(screen).contains("#TECHNOLOGY"));
        assertTrue(Screens.tap(screen.getWindow().getDecorView(), "#TECHNOLOGY"));
        assertTrue(Screens.tap(screen.getWindow().getDecorView(), "Done"));
        // Two topics minus the unticked one leaves one subsection; each poll issues a fresh
        // request until the server reflects Done.
        awaitTrue(() -> client.getBoardInfo(board.boardId).toBlocking().first().getResults().get(0).subsections.size() == 1);
    }

    /** From home: swiping to the board creator makes a board on a tapped topic, which shows that topic's story; its sheet adds a topic. */
    @Test
    public void makeATopicBoardFromHomeAndAddATopic() throws Exception {
        SignIn.newAccount("m39@example.com");
        FlipboardManager.getInstance().onFirstLaunchLogin();
        FlipboardActivity2 home = (FlipboardActivity2) Screens.launch();
        ViewPager carousel = home.findViewById(R.id.home_carousel_viewpager);
        // The carousel has to have more than one page before the last page can be selected.
        awaitTrue(() -> carousel.getAdapter().getCount() > 1);
        // Passing false turns off smooth scrolling, so the page change happens at once.
        carousel.setCurrentItem(carousel.getAdapter().getCount() - 1, false);
        // The tap sits inside awaitTrue because the creator's topic list fills later, and until a
        // "Travel" row exists the tap returns false.
        awaitTrue(() -> Screens.tap(home.findViewById(R.id.board_creator_boards_list), "Travel"));
        FlapNetwork client = FlipboardManager.getInstance().getFlapClient2().getClient();
        // The tapped topic must yield exactly one board on the server before the test reads it as
        // the board under test.
        awaitTrue(() -> client.getAllBoards().toBlocking().first().getResults().size() == 1);
        awaitTrue(() -> Screens.texts(home).contains("Night trains are back"));
        TocSection board = client.getAllBoards().toBlocking().first().getResults().get(0);
        BoardActions.showSectionSheet(home, new Section(board), UsageEvent.MethodEventData.overflow_menu, "test");
        awaitTrue(() -> Screens.tap(home.getWindow().getDecorView(), "#SCIENCE"));
        assertTrue(Screens.tap(home.getWindow().getDecorView(), "Done"));
        // One topic from the creator plus the added one gives two subsections.
        awaitTrue(() -> client.getBoardInfo(board.boardId).toBlocking().first().getResults().get(0).subsections.size() == 2);
    }
}
