package flipboard.gui.item;

import flipboard.model.FeedItem;

/**
 * Marks a view that shows one item on the detail screen (web, image, video or feed text).
 */
public interface DetailItemHost {

    /** The item the view shows. */
    FeedItem getItem();
}
