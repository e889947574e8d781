/*
 * Rx function that, for a given feed item, returns the constructor's observable with every
 * emission replaced by that item.
 */
package flipboard.service

import rx.functions.Func1
import flipboard.model.FeedItem

internal class FeedItemObservableMapper(private val observable: rx.Observable<FeedItem>) : Func1<FeedItem, rx.Observable<FeedItem>> {
    override fun call(item: FeedItem): rx.Observable<FeedItem> {
        return observable.map { it -> item }
    }
}
