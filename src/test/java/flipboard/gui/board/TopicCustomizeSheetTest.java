package flipboard.gui.board;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import flipboard.activities.FlipboardActivity2;
import flipboard.activities.ProfileActivity;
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
        TocSection board = client.createBagBoard("Things I read", null,
                Arrays.asList("flipboard/topic%2Fscience", "flipboard/topic%2Ftechnology")).toBlocking().first().getResults().get(0);

        // The board's "Edit sources" sheet, as its menu on the profile page opens it.
        FlipboardActivity2 screen = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        BoardActions.showSectionSheet(screen, new Section(board), UsageEvent.MethodEventData.overflow_menu, "test");
        awaitTrue(() -> Screens.texts(screen).contains("#TECHNOLOGY"));
        assertTrue(Screens.tap(screen.getWindow().getDecorView(), "#TECHNOLOGY"));
        assertTrue(Screens.tap(screen.getWindow().getDecorView(), "Done"));
        awaitTrue(() -> client.getBoardInfo(board.boardId).toBlocking().first().getResults().get(0).subsections.size() == 1);
    }
}
