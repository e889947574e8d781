/*
 * Rx function that executes a Retrofit call synchronously, so it blocks whichever thread the map
 * step runs on.
 */
package flipboard.service

import rx.functions.Func1
import okhttp3.ResponseBody
import java.io.IOException

internal object ExecuteRetrofitCallFunc : Func1<retrofit2.Call<ResponseBody>, retrofit2.Response<ResponseBody>> {
    override fun call(call: retrofit2.Call<ResponseBody>): retrofit2.Response<ResponseBody> {
        return executeRetrofitCall(call)
    }

    private fun executeRetrofitCall(call: retrofit2.Call<ResponseBody>): retrofit2.Response<ResponseBody> {
        try {
            return call.execute()
        } catch (e: IOException) {
            e.printStackTrace()
            // The IOException is rewrapped unchecked so the map step can throw it, and Rx ends the
            // stream with that error; HTTP error responses are returned as responses, not thrown.
            throw RuntimeException(e)
        }
    }
}
