/*
 * Pairs a feed item with its list position, page, navigation source and titles; index and page
 * start at -1.
 */
package flipboard.gui.section;

import flipboard.model.FeedItem;

public final class ItemState {
    public final FeedItem item;
    public int index = -1;
    public String navFrom;
    public int page = -1;
    String subtitle;
    String title;

    public ItemState(FeedItem feedItem) {
        this.item = feedItem;
    }
}
