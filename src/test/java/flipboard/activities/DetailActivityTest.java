/*
 * Robolectric tests of opening a feed item in the reader. They cover an item of a followed topic,
 * an item of a section opened only by its id, and the share action of the reader's toolbar. Each
 * test gets an item into a section, opens it with FlipboardIntents.openItem or by clicking its
 * view, takes the started intent from the shadow, and builds the reader activity from it. The
 * reader's class is read from the intent's component where the tests do not assume it, and the
 * checks are that the reader stays open and shows the item or its share sheet.
 */
package flipboard.activities;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import flipboard.app.R;
import flipboard.app.Readers;
import flipboard.app.Screens;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;
import flipboard.util.FlipboardIntents;

/** Opening an item of a section in the reader. */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    @Test
    public void anOpenedItemShowsInTheReader() throws Exception {
        Activity screen = Screens.launch();
        // The reader's toolbar offers the actions of the item's service, from services.json.
        awaitTrue(() -> FlipboardManager.getInstance().hasConfigService("flipboard"));
        // The topic is added to the user only when the user does not have it yet, so no duplicate
        // section is registered.
        Section section = FlipboardManager.getInstance().getUser().findSection("flipboard/topic%2Fscience");
        if (section == null) {
            section = new Section("flipboard/topic%2Fscience", "topic", "Science", "flipboard", null, false);
            FlipboardManager.getInstance().getUser().addSection(section);
        }
        // An effectively final copy, because the lambdas below cannot capture section, which is
        // reassigned.
        Section science = section;
        SectionUpdater.refreshSection(science, true);
        // Wait for both items and the end of the update, so the list read next is not still
        // changing.
        awaitTrue(() -> !science.getItems().isEmpty() && !science.updating.get());
        FeedItem item = science.findItemById(science.getItems().get(0).getId());

        FlipboardIntents.openItem(screen, item, science, "test");
        Intent detail = shadowOf(screen).getNextStartedActivity();
        // The reader's class is loaded by name from the started intent rather than fixed here. Its
        // lifecycle is run step by step, including postCreate.
        Activity reader = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(detail.getComponent().getClassName()), detail)
                .create().start().postCreate(null).resume().visible().get();
        // A reader that cannot find its item or section finishes itself, so staying open is the
        // first thing checked.
        assertFalse(reader.isFinishing());
        awaitTrue(() -> Screens.texts(reader).contains(item.getTitle()));
    }

    @Test
    public void anItemOfASectionOpenedByItsIdAloneOpensInTheReader() throws Exception {
        Activity screen = Readers.signUp("n11-byid@example.com");
        // As a site link resolved to a section and a topic tag open one: by its id, not followed.
        Activity section = Robolectric.buildActivity(SectionActivity.class,
                FlipboardIntents.createSectionIntent(screen, "flipboard/source%2Fdaily-example", "test")).setup().get();
        awaitTrue(() -> Screens.texts(section).contains("City opens a new park"));
        View item = Screens.shownText(section.getWindow().getDecorView(), "City opens a new park");
        // Climb from the title's text view to the ancestor tagged with the FeedItem, the view that
        // opens the item when clicked.
        while (!(item.getTag() instanceof FeedItem)) {
            item = (View) item.getParent();
        }
        item.performClick();

        Intent detail = shadowOf(section).getNextStartedActivity();
        Activity reader = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(detail.getComponent().getClassName()), detail).setup().get();
        // The reader finds the item's section by its id (before, it found none and closed at once).
        assertFalse(reader.isFinishing());
        // Opening the section and its item did not make the user follow it.
        assertFalse(FlipboardManager.getInstance().getUser().findSection("flipboard/source%2Fdaily-example").isFollowed());
    }

    @Test
    public void theReadersShareOpensTheShareSheet() throws Exception {
        FlipboardActivity2 screen = Readers.signUp("m-reader-share@example.com");
        Section section = Readers.feed("flipboard/source%2Fdaily-example");
        FlipboardManager.getInstance().getUser().addSection(section); // the reader reads a section of the user's
        FlipboardIntents.openItem(screen, section.getItems().get(0), section, "test");
        DetailActivity reader = Robolectric.buildActivity(DetailActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // The pager is found by searching the view tree, because it has no id to look it up by.
        ViewPager pager = pager(reader.getWindow().getDecorView());
        // Pages are tagged with their position, so the current page's view, and the toolbar inside
        // it, is the one tagged with getCurrentItem.
        FLToolbar toolbar = pager.findViewWithTag(pager.getCurrentItem()).findViewById(R.id.toolbar);

        // Run the share menu item as if it were chosen from the toolbar's menu.
        toolbar.getMenu().performIdentifierAction(R.id.menu_share_system, 0);
        assertTrue(reader.bottomSheet.isSheetShowing());
    }

    /**
     * Depth-first search that returns the first ViewPager found, the view itself first, or null
     * when the tree has none.
     */
    private static ViewPager pager(View view) {
        if (view instanceof ViewPager) {
            return (ViewPager) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ViewPager found = pager(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
