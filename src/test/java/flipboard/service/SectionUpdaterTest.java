/*
 * Loads the first page of a section's feed with a limit of two items, then asks for the next page.
 * It checks that the next page is added after the first and that no further page remains. Both
 * SectionUpdater calls run in the background and set section.updating, so each wait needs the
 * expected item count and the flag cleared.
 */
package flipboard.service;

import static flipboard.app.Screens.awaitTrue;
import static flipboard.app.Screens.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import flipboard.model.FeedItem;

/** Paging through a section's feed, as the section pages ask for more when the reader nears the end. */
@RunWith(RobolectricTestRunner.class)
public class SectionUpdaterTest {

    @Test
    public void loadingMoreAddsTheNextPageAfterTheLoadedItemsUntilTheFeedEnds() throws Exception {
        launch();
        Section section = new Section("flipboard/topic%2Fscience", "topic", "Science", "flipboard", null, false);
        // A limit of 2 splits the three-item feed into two pages.
        SectionUpdater.refreshSectionWithLimit(section, 2);
        awaitTrue(() -> section.getItems().size() == 2 && !section.updating.get());
        List<String> firstPage = titles(section.getItems());
        // Only two of the three items are loaded, so a next page must be reported.
        assertTrue(SectionUpdater.hasNextPage(section));

        SectionUpdater.loadNextPage(section);
        awaitTrue(() -> section.getItems().size() > 2 && !section.updating.get());
        List<String> all = titles(section.getItems());
        assertEquals(3, all.size());
        // The loaded items keep their places, and the new page goes after them.
        assertEquals(firstPage, all.subList(0, 2));
        assertTrue(all.contains("Science weekly, episode 12"));
        // All three items are in, so no further page is reported.
        assertFalse(SectionUpdater.hasNextPage(section));
    }

    /**
     * Uses an item's text when it has no title, so untitled items still give a comparable string.
     */
    private static List<String> titles(List<FeedItem> items) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items) {
            titles.add(item.getTitle() != null ? item.getTitle() : item.getText());
        }
        return titles;
    }
}
