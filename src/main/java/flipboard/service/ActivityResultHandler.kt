/*
 * Applies a fetched or cached commentary result to the feed items that requested it: each returned
 * entry is matched to an item by id and given an expiration of now plus the entry's ttl in
 * seconds.
 */
package flipboard.service

import flipboard.model.CommentaryResult
import flipboard.model.FeedItem

internal class ActivityResultHandler(val itemMap: Map<String, FeedItem>) :
        Function1<CommentaryResult, Unit> {
    override fun invoke(result: CommentaryResult) {
        if (result.items == null) {
            ActivityCache.logger.debug("invalid result")
        } else {
            ActivityCache.logger.debug("result " + result.items)
            val now = System.currentTimeMillis()
            for (ct in result.items) {
                val item = itemMap[ct.id]
                if (item != null) {
                    // A ttl of 60 sets the expiration 60,000 ms after now.
                    val ttlExpiration = now + ct.ttl * 1000L
                    item.setActivity(ct, ttlExpiration)
                } else {
                    ActivityCache.logger.debug("null item for " + ct.id)
                }
            }
        }
    }

}
