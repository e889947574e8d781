/*
 * Picks the item a like applies to. It returns the primary item if that item is likeable, comes
 * from the flipboard service and has a non-blank social activity id. Otherwise it returns this
 * item if it is likeable with such an id, or else null.
 */
package flipboard.model

private class FeedItemItemForFlipboardLike(private val feedItem: FeedItem) : (() -> FeedItem?) {
    override fun invoke(): FeedItem? {
        val itemForLikes = feedItem.primaryItem

        if ((itemForLikes.canLike && "flipboard" == itemForLikes.service && !itemForLikes.flipboardSocialActivityId.isNullOrBlank())) {
            return itemForLikes
        } else if (feedItem.canLike && !feedItem.flipboardSocialActivityId.isNullOrBlank()) {
            return feedItem
        }

        return null
    }
}
