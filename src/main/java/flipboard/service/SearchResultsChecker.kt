/*
 * Rx predicate that is true only when the response exists and its search result items are present
 * and non-empty.
 */
package flipboard.service

import rx.functions.Func1
import flipboard.model.flapresponse.SectionSearchResponse

internal object SearchResultsChecker : Func1<SectionSearchResponse, Boolean> {
    override fun call(shortenSectionResultObj: SectionSearchResponse?): Boolean =
            shortenSectionResultObj?.searchResultItems?.isNotEmpty() == true
}
