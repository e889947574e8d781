package flipboard.toolbox

import rx.Observable

/** Scheduler helpers in call form; the same as [observeMainThread] and [subscribeIo] in Extensions.kt. */
object RxUtil {
    @JvmStatic fun <T> observeOnMain(observable: Observable<T>): Observable<T> = observable.observeMainThread()

    @JvmStatic fun <T> subscribeOnIo(observable: Observable<T>): Observable<T> = observable.subscribeIo()
}

