/*
 * Pushes a root and then a page onto FLViewFlipper and pops back. It checks which view is current
 * at each step, and that the popped page is removed from the children.
 */
package flipboard.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drill-down pages: a pushed page is shown, popping goes back and drops it. */
@RunWith(RobolectricTestRunner.class)
public class ViewStackTest {

    @Test
    public void pushShowsThePageAndPopDropsIt() {
        Context context = RuntimeEnvironment.getApplication();
        FLViewFlipper flipper = new FLViewFlipper(context);
        View root = new View(context);
        View page = new View(context);
        // The first pushed view becomes the root, so the flipper counts as at root with a single
        // view.
        flipper.pushView(root);
        assertTrue(flipper.isAtRoot());
        flipper.pushView(page);
        assertFalse(flipper.isAtRoot());
        assertEquals(page, flipper.getCurrentView());
        flipper.popView();
        assertTrue(flipper.isAtRoot());
        // One child left shows that popView removes the page view rather than only hiding it.
        assertEquals(1, flipper.getChildCount());
    }
}
