/*
 * Rx function that parses a response body's byte stream as section search response JSON and
 * collects every parsed response into a list.
 */
package flipboard.service

import rx.functions.Func1
import flipboard.base.JsonParser
import flipboard.base.toList
import flipboard.model.flapresponse.SectionSearchResponse
import okhttp3.ResponseBody

internal object SectionSearchParser : Func1<ResponseBody, List<SectionSearchResponse>> {
    override fun call(responseBody: ResponseBody): List<SectionSearchResponse> =
            JsonParser.fromJsonStream(responseBody.byteStream(), SectionSearchResponse::class.java).toList()
}
