package flipboard.feeditem

import flipboard.model.FeedItem

/** Callers' name for the item conversion of ContentItemFactory.kt. */
object ContentItemFactory {
    @JvmStatic
    fun fromFeedItem(feedItem: FeedItem, required: Boolean): ContentItem? = flipboard.feeditem.fromFeedItem(feedItem, required)
}
