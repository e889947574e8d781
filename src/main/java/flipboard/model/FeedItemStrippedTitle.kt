/*
 * Wraps a feed item and returns its title passed through UrlUtil.toPlainText, or null when the
 * title is null.
 */
package flipboard.model

import flipboard.toolbox.UrlUtil

private class FeedItemStrippedTitle(private val feedItem: FeedItem) : (() -> String?) {
    override fun invoke(): String? {
        val title = feedItem.title
        return if (title == null) {
            null
        } else {
            UrlUtil.toPlainText(title)
        }
    }
}
