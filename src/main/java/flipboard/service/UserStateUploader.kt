/*
 * Rx function that uploads a user state. Its data is serialized to JSON, URL-encoded as the data
 * field of a UTF-8 form body and wrapped in GzipRequestBody. The body is sent with the user id and
 * revision, and the request is subscribed on the io scheduler.
 */
package flipboard.service

import rx.functions.Func1
import rx.schedulers.Schedulers
import flipboard.base.JsonParser
import flipboard.model.UserState
import flipboard.toolbox.UrlUtil
import okhttp3.MediaType
import okhttp3.RequestBody

internal class UserStateUploader(private val flapServiceClient: FlapServiceClient) : Func1<UserState, rx.Observable<*>> {
    override fun call(userState: UserState): rx.Observable<*> {
        val mediaType = MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8")
        val requestBody = ("data=" + UrlUtil.encode(JsonParser.toJson(userState.state.data))).toByteArray()
        val payload = GzipRequestBody(RequestBody.create(mediaType, requestBody))
        return flapServiceClient.client.putUserState(userState.userid, userState.revision, payload).subscribeOn(Schedulers.io())
    }
}
