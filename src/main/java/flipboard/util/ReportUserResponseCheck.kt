/*
 * Stateless Rx action that checks report responses.
 */
package flipboard.util

import flipboard.model.flapresponse.FlipboardBaseResponse
import rx.functions.Action1

/**
 * Turns a failed answer to a user report into an error, so the chain's error action runs.
 */
object ReportUserResponseCheck : Action1<FlipboardBaseResponse> {
    override fun call(response: FlipboardBaseResponse) {
        if (!response.success) {
            // Throwing from the action fails the Rx chain, with the server's errormessage in the
            // exception text.
            throw IllegalStateException("report was not accepted: " + response.errormessage)
        }
    }
}
