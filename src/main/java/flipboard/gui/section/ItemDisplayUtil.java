/*
 * Chooses the image a feed item's tile shows. It asks the item's primary item for its available
 * image, so an item that stands for another shows the other item's image, or null.
 */
package flipboard.gui.section;

import flipboard.model.FeedItem;
import flipboard.model.Image;

/**
 * Picks what an item shows on its tile.
 */
public final class ItemDisplayUtil {

    private ItemDisplayUtil() {
    }

    /**
     * @return the image shown for the item: the image of the item it stands for (an item that
     * refers to another shows the other's image), or null when it has no valid image
     */
    public static Image getDisplayImage(FeedItem item) {
        return item.getPrimaryItem().getAvailableImage();
    }
}
