/*
 * An RxJava success action for a flag request that logs the response's success flag at debug
 * level, whatever its value.
 */
package flipboard.util

import flipboard.model.flapresponse.FlipboardBaseResponse
import rx.functions.Action1

/**
 * Logs the server's answer to flagging the item with the given social id.
 */
class FlagSuccessAction(private val socialId: String?) : Action1<FlipboardBaseResponse> {
    override fun call(response: FlipboardBaseResponse) {
        Logger2.main.debug("flagged item %s: success %s", socialId, response.success)
    }
}
