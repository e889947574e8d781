/*
 * Rx function that parses a response body's byte stream as feed item JSON, collects the parsed
 * items into a list and re-emits them one by one in order.
 */
package flipboard.service

import rx.functions.Func1
import flipboard.base.JsonParser
import flipboard.base.toList
import flipboard.model.FeedItem
import okhttp3.ResponseBody

internal object FeedItemParser : Func1<ResponseBody, rx.Observable<FeedItem>> {
    override fun call(responseBody: ResponseBody): rx.Observable<FeedItem> {
        return rx.Observable.from(JsonParser.fromJsonStream(responseBody.byteStream(), FeedItem::class.java).toList())
    }
}
