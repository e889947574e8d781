/*
 * Error hook that reports only TimeoutExceptions to crash reports; every other error is ignored,
 * and no error is consumed.
 */
package flipboard.service

import rx.functions.Action1
import flipboard.util.CrashReports
import java.util.concurrent.TimeoutException

internal object TimeoutErrorLogger : Action1<Throwable> {
    override fun call(throwable: Throwable) {
        if (throwable is TimeoutException) {
            CrashReports.reportWithInfo(throwable, null)
        }
    }
}
