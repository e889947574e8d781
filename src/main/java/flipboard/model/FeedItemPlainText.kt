/*
 * Wraps a feed item and returns its text passed through UrlUtil.toPlainText, or null when the text
 * is null.
 */
package flipboard.model

import flipboard.toolbox.UrlUtil

private class FeedItemPlainText(private val feedItem: FeedItem) : (() -> String?) {
    override fun invoke(): String? {
        val text = feedItem.text
        return if (text == null) {
            null
        } else {
            UrlUtil.toPlainText(text)
        }
    }
}
