/*
 * Rx action that ignores its argument and sets the item's liked flag to the opposite of the given
 * value.
 */
package flipboard.service

import rx.functions.Action1
import flipboard.model.FeedItem

internal class SetLikedAction(private val item: FeedItem, private val liked: Boolean) : Action1<Any> {
    override fun call(o: Any?) {
        item.isLiked = !liked
    }
}
