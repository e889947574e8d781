/*
 * An RxJava error action for a flag request that only logs a warning with the social id, which may
 * be null.
 */
package flipboard.util

import rx.functions.Action1

/**
 * Logs a failure to flag the item with the given social id.
 */
class FlagFailureAction(private val socialId: String?) : Action1<Throwable> {
    override fun call(error: Throwable) {
        Logger2.main.warn("flagging item %s failed: %s", socialId, error)
    }
}
