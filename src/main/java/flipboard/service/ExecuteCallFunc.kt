/*
 * Runs an OkHttp call synchronously on the thread that maps it. An IOException is printed, then
 * rethrown wrapped in RuntimeException, and Rx delivers that as onError.
 */
package flipboard.service

import rx.functions.Func1
import okhttp3.Call
import okhttp3.Response
import java.io.IOException

internal object ExecuteCallFunc : Func1<Call, Response> {
    override fun call(call: Call): Response = executeCall(call)

    private fun executeCall(call: Call): Response {
        try {
            return call.execute()
        } catch (e: IOException) {
            e.printStackTrace()
            throw RuntimeException(e)
        }
    }
}
