/*
 * Decides whether a feed item's image may be saved: the item and its image must both allow saving,
 * and the source host must not be on the configured blacklist.
 */
package flipboard.util

import flipboard.model.FeedItem
import flipboard.service.ConfigLoader

fun FeedItem.isImageSavable(): Boolean {
    val image = availableImage
    var result = canSaveImage && image != null && image.canSaveImage

    val url = sourceURL
    if (url != null) {
        val hostname = okhttp3.HttpUrl.parse(url)?.host()
        val blacklist = ConfigLoader.getConfig().PhotoSaveDomainBlacklist
        if (hostname != null && blacklist != null) {
            for (host in blacklist) {
                if (hostname.lowercase() == host.replace(Regex("www."), "")) {
                    result = false
                    break
                }
            }
        }
        return result
    }

    // An item with no sourceURL is never savable.
    return false
}
