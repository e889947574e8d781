/*
 * Builds ContentItems from FeedItems; every type currently becomes a web item.
 */
package flipboard.feeditem

import flipboard.model.FeedItem

/**
 * When required is true, an item that can't be built throws instead of returning null.
 */
fun fromFeedItem(feedItem: FeedItem, required: Boolean): ContentItem? {
    val item = when (feedItem.type) {
        else -> createWebItem(feedItem)
    }
    if (item == null && required) {
        throw IllegalArgumentException("Unknown item type: $feedItem")
    }
    return item
}

private fun createWebItem(item: FeedItem): ValidWebItem? {
    val id = item.id ?: return null
    // The AMP URL is preferred; the item is null without an id or any URL.
    val url = item.sourceAMPURL ?: item.sourceURL ?: return null
    return ValidWebItem(id, url)
}
