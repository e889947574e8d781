package flipboard.toolbox

import android.content.Intent
import android.graphics.Matrix
import android.text.Html
import android.text.Spanned
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import rx.Emitter
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Checks if a collection exists and is not empty.
 */
fun <T> Collection<T>?.isNonEmpty() = this?.isNotEmpty() ?: false

fun CharSequence?.containsText(other: CharSequence, ignoreCase: Boolean): Boolean =
        this != null && this.contains(other, ignoreCase)

/** Case-sensitive [containsText]; false when [other] is null. */
fun CharSequence?.containsText(other: CharSequence?): Boolean = other != null && containsText(other, false)

fun TextView.setTextOrHide(newText: CharSequence?) {
    text = newText
    // Blank text such as "  " hides the view but is still assigned, so the view keeps the value.
    visibility = if (newText == null || newText.isBlank()) View.GONE else View.VISIBLE
}

fun ImageView.applyMatrix(matrix: Matrix) =
        DisplayUtil.applyMatrix(this, matrix)

fun Intent.getAndRemoveExtra(key: String): String? {
    // Reads before removing, so the value is returned once and a later call returns null.
    val value = getStringExtra(key)
    removeExtra(key)
    return value
}

fun <T> Observable<T>.subscribeIo(): Observable<T> = subscribeOn(Schedulers.io())
fun <T> Observable<T>.subscribeComputation(): Observable<T> = subscribeOn(Schedulers.computation())
fun <T> Observable<T>.observeMainThread(): Observable<T> = observeOn(AndroidSchedulers.mainThread())
fun <T> Observable<T>.observeComputation(): Observable<T> = observeOn(Schedulers.computation())

fun String?.isNotSimilar(other: String?): Boolean {
    // A null on either side counts as similar, never as different.
    if (this == null || other == null) {
        return false
    }
    // Compares at most the first 20 characters of each string, ignoring case; "Breaking news
    // today" and "breaking NEWS" count as similar because one prefix contains the other.
    return !other.contains(this.take(20), true) &&
            !this.contains(other.take(20), true)
}

/**
 * Helper method for handling RxJava Action1 conversions.
 */
fun <T> createObservable(backpressure: Emitter.BackpressureMode,
                         emitter: (Emitter<T>) -> Unit): Observable<T> =
        Observable.create(emitter, backpressure)

/** Subscribes on the I/O scheduler and delivers on the main thread. */
fun <T> Observable<T>.withSchedulers(): Observable<T> = subscribeIo().observeMainThread()

/** The value kept within [min] and [max]. */
fun clamp(value: Float, min: Float, max: Float): Float = Math.max(min, Math.min(max, value))

/** Styled text from simple HTML markup. */
@Suppress("DEPRECATION")
fun fromHtml(html: String): Spanned = Html.fromHtml(html)
