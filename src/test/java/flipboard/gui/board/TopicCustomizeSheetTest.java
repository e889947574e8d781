package flipboard.gui.board;

import static flipboard.app.Screens.awaitTrue;

import com.flipboard.bottomsheet.BottomSheetLayout;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import flipboard.activities.FlipboardActivity2;
import flipboard.app.SignIn;
import flipboard.model.TocSection;
import flipboard.model.TopicInfo;
import flipboard.service.FlapNetwork;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import kotlin.Unit;

/** J39: customizing a board loads its topics, and "Done" sends the topics taken out to the server. */
@RunWith(RobolectricTestRunner.class)
public class TopicCustomizeSheetTest {

    @Test
    public void removeATopicFromABoard() throws Exception {
        FlipboardActivity2 screen = (FlipboardActivity2) SignIn.newAccount("n39@example.com");
        FlapNetwork client = FlipboardManager.getInstance().getFlapClient2().getClient();
        TocSection board = client.createBagBoard("Things I read", null,
                Arrays.asList("flipboard/topic%2Fscience", "flipboard/topic%2Ftechnology")).toBlocking().first().getResults().get(0);

        TopicCustomizeSheet sheet = new TopicCustomizeSheet(new Section(board), screen, new BottomSheetLayout(screen), null, "test", () -> Unit.INSTANCE);
        awaitTrue(() -> sheet.getSelectedTopics().size() == 2);
        // The user unticks Technology in the topic cloud.
        Set<TopicInfo> kept = new HashSet<>();
        for (TopicInfo topic : sheet.getSelectedTopics()) {
            if (topic.remoteid.equals("flipboard/topic%2Fscience")) {
                kept.add(topic);
            }
        }
        sheet.setSelectedTopics(kept);
        sheet.getDoneButton().performClick();
        awaitTrue(() -> client.getBoardInfo(board.boardId).toBlocking().first().getResults().get(0).subsections.size() == 1);
    }
}
