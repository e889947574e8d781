package flipboard.gui.item;

/**
 * Marks a view that shows one item on the detail screen (web, image, video or feed text).
 */
public interface DetailItemHost {
}
