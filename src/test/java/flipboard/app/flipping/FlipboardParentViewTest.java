/*
 * Checks that FlipboardParentView shows the first added page, moves one page on flipNext, and
 * reports only the page it lands on to the static Usage listener.
 */
package flipboard.app.flipping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlipboardParentViewTest {

    @After
    public void reset() {
        // The listener is static, so it is cleared to keep this test's callback from recording
        // pages in later tests.
        Usage.listener = null;
    }

    @Test
    public void showsAddedPagesAndReportsThePageItRestsOn() {
        Context context = RuntimeEnvironment.getApplication();
        final List<Integer> shown = new ArrayList<>();
        Usage.listener = new Usage.Listener() {
            @Override
            public void onPageShown(FlipboardParentView flipper, int pageIndex) {
                shown.add(pageIndex);
            }
        };
        FlipboardParentView flipper = new FlipboardParentView(context, new FlipboardParentView.PullRefreshConfig());
        View cover = new View(context);
        // addPage returns an object whose isCover flag marks the first page as the cover.
        flipper.addPage(cover).isCover = true;
        View second = new View(context);
        flipper.addPage(second);

        assertSame(cover, flipper.getCurrentView());
        flipper.flipNext();
        assertEquals(1, flipper.getCurrentViewIndex());
        assertSame(second, flipper.getCurrentView());
        // Only the flip is reported; the cover that was current from the start adds no entry.
        assertEquals(java.util.Collections.singletonList(1), shown);
    }
}
