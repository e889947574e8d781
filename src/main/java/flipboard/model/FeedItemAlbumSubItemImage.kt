/*
 * Singleton function that returns a feed item's availableImage, which may be null.
 */
package flipboard.model

private object FeedItemAlbumSubItemImage : (FeedItem) -> Image? {
    override fun invoke(feedItem: FeedItem): Image? {
        return feedItem.availableImage
    }
}
