/*
 * Rx function that turns a shorten-section response into a pair of its result and its permalink.
 * An unsuccessful response throws a RuntimeException carrying the server's error message, so the
 * stream ends with that error instead.
 */
package flipboard.service

import android.util.Pair
import rx.functions.Func1
import flipboard.model.flapresponse.ShortenSectionResponse

internal object ShortenSectionMapper : Func1<ShortenSectionResponse, Pair<String, String>> {
    override fun call(shortenSectionResponse: ShortenSectionResponse): Pair<String, String> {
        val success = shortenSectionResponse.success
        if (!success) {
            throw RuntimeException(shortenSectionResponse.errormessage)
        } else {
            val sectionId = shortenSectionResponse.result
            val sectionUrl = shortenSectionResponse.permalink
            return Pair(sectionId, sectionUrl)
        }
    }
}
