/*
 * Static helper that sets each page's parent group to the storyboard item itself; a storyboard
 * whose page list is null is left unchanged.
 */
package flipboard.gui.section;

import java.util.List;

import flipboard.model.FeedItem;

/**
 * Readies a storyboard (a carousel of items shown as one page) before it is placed in a feed.
 */
public final class StoryBoardHelper {

    /**
     * Never instantiated, as the class holds only a static method.
     */
    private StoryBoardHelper() {
    }

    /**
     * Links each page of the storyboard to the storyboard, so a page knows the group it is shown
     * in (for usage events and ads) before the storyboard view binds it.
     */
    public static void prepare(FeedItem storyBoard) {
        List<FeedItem> pages = storyBoard.getItems();
        if (pages != null) {
            for (FeedItem page : pages) {
                page.setParentGroup(storyBoard);
            }
        }
    }
}
