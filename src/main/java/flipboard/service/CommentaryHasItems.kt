/*
 * Rx predicate that is true only when the result exists and its item list is present and
 * non-empty.
 */
package flipboard.service

import rx.functions.Func1
import flipboard.model.CommentaryResult

internal object CommentaryHasItems : Func1<CommentaryResult, Boolean> {
    override fun call(result: CommentaryResult?): Boolean {
        return result?.items?.isNotEmpty() == true
    }
}
