package flipboard.gui.community;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import flipboard.activities.FlipboardActivity2;
import flipboard.app.SignIn;
import flipboard.model.Commentary;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import kotlin.Unit;

/** J34: joining a community group saves the profile, joins, and lists the user among its members. */
@RunWith(RobolectricTestRunner.class)
public class GroupJoinViewTest {

    @Test
    public void joinAGroupAndShowUpAmongItsMembers() throws Exception {
        FlipboardActivity2 screen = (FlipboardActivity2) SignIn.newAccount("n34@example.com");
        Section group = new Section("flipboard/community%2Fgardeners", "community", "Gardeners", "flipboard", null, false);
        group.getMeta2().setJoinTarget("flipboard/community%2Fgardeners"); // as the group's metadata names it
        AtomicBoolean joined = new AtomicBoolean();
        GroupJoinView form = new GroupJoinView(screen, group, "test", () -> {
            joined.set(true);
            return Unit.INSTANCE;
        });

        form.getNameEditText().setText("Nina Green");
        form.getBioEditText().setText("Grows beans");
        form.getJoinButton().performClick();
        awaitTrue(joined::get);
        List<String> members = new ArrayList<>();
        for (Commentary member : FlipboardManager.getInstance().getFlapClient2().getClient()
                .getCommunityGroupMembers("flipboard/community%2Fgardeners", 50, null).toBlocking().first().contributors) {
            members.add(member.authorDisplayName);
        }
        assertTrue(members.toString(), members.contains("Nina Green"));
    }
}
