/*
 * Rx action that hands each commentary result item to the feed item with the same id in the given
 * map; an id missing from the map is ignored.
 */
package flipboard.service

import android.support.v4.util.ArrayMap
import rx.functions.Action1
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem

internal class CommentaryApplier(private val items: ArrayMap<String, FeedItem>) : Action1<CommentaryResult.Item> {
    override fun call(item: CommentaryResult.Item) {
        val existingItem = items[item.id]
        existingItem?.setNewCommentary(item, true)
    }
}
