/*
 * OkHttp interceptor that adds user identity to every request. userid is added only when the URL
 * has none, while jobid, udid and tuuid are always set and replace any existing values.
 */
package flipboard.service

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

internal object UserParamsInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val existingUrl = chain.request().url()
        val existingUserId = existingUrl.queryParameter("userid")
        val url = existingUrl.newBuilder().apply {
            val curUserId = FlipboardManager.instance.user.userId
            if (existingUserId == null) {
                setQueryParameter("userid", curUserId)
            }
            // A fresh job id is generated for each request.
            setQueryParameter("jobid", FlipboardManager.instance.networkManager2.generateJobId())
            setQueryParameter("udid", FlipboardManager.instance.udid)
            setQueryParameter("tuuid", FlipboardManager.instance.tuuid)

            // A "{uid}" path segment is replaced with the user id
            if (existingUrl.pathSegments().indexOf("{uid}") > 0) {
                // The userid already in the request wins over the current user's id; only the
                // first "{uid}" segment is replaced.
                val userId = existingUserId ?: curUserId
                setPathSegment(existingUrl.pathSegments().indexOf("{uid}"), userId)
            }
        }.build()
        return chain.proceed(chain.request().newBuilder().url(url).build())
    }
}
