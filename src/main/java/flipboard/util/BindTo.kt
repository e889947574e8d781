package flipboard.util

import android.view.View
import flipboard.activities.FlipboardActivity2
import rx.Observable

// bindToView / bindToActivity of FlipboardBindingsKt under the shorter name callers use.

fun <T> Observable<T>.bindTo(view: View): Observable<T> = bindToView(view)

fun <T> Observable<T>.bindTo(activity: FlipboardActivity2): Observable<T> = bindToActivity(activity)

/** [observable] bound to [view]'s attachment; the call form of bindToView. */
fun <T> bindToView(observable: Observable<T>, view: View): Observable<T> = observable.bindToView(view)
