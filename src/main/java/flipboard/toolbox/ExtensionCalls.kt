package flipboard.toolbox

import android.content.SharedPreferences
import android.widget.TextView
import flipboard.toolbox.events.BufferedSubject
import rx.Observable

// The extensions of Extensions.kt and Preferences.kt in the plain-call form some callers use.

fun containsText(text: CharSequence?, other: CharSequence, ignoreCase: Boolean): Boolean = text.containsText(other, ignoreCase)

fun setTextOrHide(view: TextView, newText: CharSequence?) = view.setTextOrHide(newText)

fun booleanPreference(prefs: SharedPreferences): Preference2<Boolean> = prefs.booleanPreference()

fun <T> subscribeIo(observable: Observable<T>): Observable<T> = observable.subscribeIo()

fun <T> isNonEmpty(collection: Collection<T>?): Boolean = collection.isNonEmpty()

/** Case-sensitive [containsText]; false when [other] is null. */
fun CharSequence?.containsText(other: CharSequence?): Boolean = other != null && containsText(other, false)

fun <T> BufferedSubject<T>.call(item: T) = emit(item)

fun applyMatrix(view: android.widget.ImageView, matrix: android.graphics.Matrix) = view.applyMatrix(matrix)

fun <T> observeMainThread(observable: Observable<T>): Observable<T> = observable.observeMainThread()

fun <T> observeComputation(observable: Observable<T>): Observable<T> = observable.observeComputation()
