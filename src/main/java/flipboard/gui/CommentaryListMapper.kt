/*
 * Maps one feed item to an Observable of its commentary entries, for use with flatMap.
 */
package flipboard.gui

import flipboard.model.Commentary
import flipboard.model.FeedItem
import rx.Observable
import rx.functions.Func1

internal object CommentaryListMapper : Func1<FeedItem, Observable<Commentary>> {
    override fun call(item: FeedItem): Observable<Commentary> = Observable
            .from(item.commentary.commentary)
}
