/*
 * Rx predicate that passes only group feed items whose list of child items is non-empty.
 */
package flipboard.service

import rx.functions.Func1
import flipboard.model.FeedItem
import flipboard.toolbox.isNonEmpty

internal object GroupItemFilter : Func1<FeedItem, Boolean> {
    override fun call(item: FeedItem): Boolean {
        return item.isGroup && item.items.isNonEmpty()
    }
}
