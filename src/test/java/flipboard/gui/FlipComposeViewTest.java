/*
 * Follows a flip into a magazine that does not exist yet. A signed-up reader opens the first feed
 * item in FlipComposeView, types a caption and picks an unsaved magazine marked as a dummy. The
 * test waits until the user's magazine list holds the new title. It then reads that magazine's
 * feed through SectionUpdater until the flipped item arrives, and compares the item's source URL
 * and text with the original.
 */
package flipboard.gui;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import flipboard.activities.FlipboardActivity2;
import flipboard.app.R;
import flipboard.app.Readers;
import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.service.FlipboardManager;
import flipboard.service.MagazineVisibility;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;

@RunWith(RobolectricTestRunner.class)
public class FlipComposeViewTest {

    @Test
    public void flippingIntoANewMagazineCreatesItAndAddsTheItemWithItsCaption() throws Exception {
        FlipboardActivity2 screen = Readers.signUp("m-flip@example.com");
        Section section = Readers.feed("flipboard/source%2Fdaily-example");
        FeedItem item = section.getItems().get(0);
        FlipComposeView flip = new FlipComposeView(screen, section, item, "test", () -> { });
        ((EditText) flip.contentView.findViewById(R.id.flip_ui_commentary)).setText("Worth a read");

        // The sheet's "new magazine" row: the magazine exists only once the flip creates it.
        Magazine magazine = new Magazine();
        magazine.title = "Batteries";
        magazine.magazineVisibility = MagazineVisibility.publicMagazine;
        magazine.isDummyMagazine = true;
        flip.flipToMagazine(magazine);
        awaitTrue(() -> FlipboardManager.getInstance().getUser().getAllMagazines().stream().anyMatch(m -> "Batteries".equals(m.title)));

        Magazine created = FlipboardManager.getInstance().getUser().getAllMagazines().stream().filter(m -> "Batteries".equals(m.title)).findFirst().get();
        // A Section built from the created magazine's remoteid stands for that magazine's own
        // feed, so its items are what the server now holds in it.
        Section feed = new Section(created.remoteid, "magazine", null, "flipboard", null, false);
        awaitTrue(() -> { // read the magazine again until the flip is in
            // A refresh starts only when none is running, so repeated polls don't stack updates on
            // the same section.
            if (!feed.updating.get()) {
                SectionUpdater.refreshSection(feed, true);
            }
            return !feed.getItems().isEmpty();
        });
        // The first item of the new magazine must be the flipped one, carrying the caption typed
        // into the commentary field.
        assertEquals(item.getSourceURL(), feed.getItems().get(0).getSourceURL());
        assertEquals("Worth a read", feed.getItems().get(0).getText());
    }
}
