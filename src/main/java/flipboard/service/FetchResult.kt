/*
 * Holds fetched feed items plus a mutable has-more flag.
 */
package flipboard.service

import flipboard.model.FeedItem

internal class FetchResult(val items: List<FeedItem>, var hasMore: Boolean)
