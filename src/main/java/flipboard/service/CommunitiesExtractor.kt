/*
 * Rx function that takes the community list out of a result, giving an empty list when the result
 * carries none.
 */
package flipboard.service

import rx.functions.Func1
import flipboard.model.CommunityListResult
import flipboard.model.Magazine

internal object CommunitiesExtractor : Func1<CommunityListResult, List<Magazine>> {
    override fun call(result: CommunityListResult): List<Magazine> {
        return result.communities ?: emptyList<Magazine>()
    }
}
