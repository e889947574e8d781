/*
 * Rx function that turns one commentary result into an observable that emits its items one at a
 * time, in list order.
 */
package flipboard.service

import rx.functions.Func1
import flipboard.model.CommentaryResult

internal object CommentaryItemsFlattener : Func1<CommentaryResult, rx.Observable<CommentaryResult.Item>> {
    override fun call(result: CommentaryResult): rx.Observable<CommentaryResult.Item> {
        return rx.Observable.from(result.items)
    }
}
