/*
 * Keeps up to 500 feed items by id in one least-recently-used cache shared by the whole process.
 */
package flipboard.service;

import android.support.v4.util.LruCache;

import flipboard.model.FeedItem;

/**
 * Recently seen feed items by id, so an item can be found again from only its id string (e.g. one
 * passed in an intent), even after its section has reloaded its items.
 */
public final class FeedItemCache {

    private static final int MAX_ITEMS = 500;

    /**
     * Once 500 items are held, putting another evicts the one used least recently; a get counts as
     * a use.
     */
    private static final LruCache<String, FeedItem> items = new LruCache<>(MAX_ITEMS);

    private FeedItemCache() {
    }

    /** Keeps the item under its id; an item without id is not kept. */
    public static void put(FeedItem item) {
        if (item != null && item.getId() != null) {
            items.put(item.getId(), item);
        }
    }

    public static FeedItem get(String id) {
        return id == null ? null : items.get(id);
    }
}
