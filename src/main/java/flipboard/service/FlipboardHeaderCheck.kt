/*
 * Rx action that throws when a response lacks both Flipboard server headers, which ends the stream
 * with an error; a response carrying either header passes unchanged.
 */
package flipboard.service

import rx.functions.Action1

internal object FlipboardHeaderCheck : Action1<retrofit2.Response<*>> {
    override fun call(response: retrofit2.Response<*>) {
        val headersNames = response.headers().names()
        if (!headersNames.contains("X-Flipboard-Server") && !headersNames.contains("x-amz-meta-flipboard")) {
            throw IllegalStateException("Response does not have Flipboard headers, must have been captured by a login screen on the network")
        }
    }
}
