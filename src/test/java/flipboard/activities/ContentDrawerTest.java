package flipboard.activities;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import flipboard.app.Readers;
import flipboard.app.Screens;
import flipboard.service.FlipboardManager;

/** The content guide: its categories, from the server's contentGuide.json, and the sections in them. */
@RunWith(RobolectricTestRunner.class)
public class ContentDrawerTest {

    @Test
    public void theContentGuideListsItsCategories() throws Exception {
        Activity screen = Screens.launch();
        ContentDrawerBaseActivity.openContentDrawer(screen, "test");
        Intent guide = shadowOf(screen).getNextStartedActivity();
        Activity drawer = Robolectric.buildActivity(ContentDrawerPhoneActivity.class, guide).setup().get();
        // One row a category of the server's guide (before, rows without a service crashed it).
        awaitTrue(() -> Screens.texts(drawer).containsAll(java.util.Arrays.asList("topic", "feed", "community", "magazine")));
    }

    @Test
    public void aTileOfTheGuideOpensItsSectionWithoutFollowingIt() throws Exception {
        Activity screen = Readers.signUp("n13-tile@example.com");
        ContentDrawerBaseActivity.openContentDrawer(screen, "test");
        Activity drawer = Robolectric.buildActivity(ContentDrawerPhoneActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        awaitTrue(() -> Screens.texts(drawer).contains("magazine"));
        tap(drawer, "magazine");
        awaitTrue(() -> Screens.texts(drawer).contains("Space Notes"));
        tap(drawer, "Space Notes");

        // Opening only registers the magazine (before, it was followed and the guide crashed on the change).
        Screens.texts(drawer);
        Intent opened = shadowOf(drawer).getNextStartedActivity();
        assertEquals("flipboard/magazine%2F1", opened.getStringExtra("sid"));
        assertFalse(FlipboardManager.getInstance().getUser().findSection("flipboard/magazine%2F1").isFollowed());
        Activity section = Robolectric.buildActivity(SectionActivity.class, opened).setup().get();
        awaitTrue(() -> Screens.texts(section).contains("A comet visits next month"));
    }

    /** Taps the row that shows the text, as a finger does: its list item, or its clickable ancestor. */
    private static void tap(Activity screen, String text) {
        View v = find(screen.getWindow().getDecorView(), text);
        while (v != null) {
            if (v.getParent() instanceof ListView) {
                ListView list = (ListView) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
