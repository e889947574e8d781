package flipboard.gui

import android.app.Activity
import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import kotlin.properties.ReadOnlyProperty

/**
 * Property delegates that look up a view or a resource the first time the property is read
 * (kotterknife style). The delegate keeps the first result.
 */

private fun <V : View> View.viewOrThrow(id: Int): V =
        findViewById<V>(id) ?: throw IllegalStateException("View ID $id not found in ${javaClass.simpleName}")

private fun <V : View> Activity.viewOrThrow(id: Int): V =
        findViewById<V>(id) ?: throw IllegalStateException("View ID $id not found in ${javaClass.simpleName}")

private val RecyclerView.ViewHolder.holderView: View
    get() = itemView

fun <V : View> View.bindView(id: Int): ReadOnlyProperty<Any?, V> = LazyProperty { _, _ -> this.viewOrThrow<V>(id) }

fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Any?, V> = LazyProperty { _, _ -> this.viewOrThrow<V>(id) }

fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): ReadOnlyProperty<Any?, V> =
        LazyProperty { _, _ -> this.holderView.viewOrThrow<V>(id) }

/** All the views with the given ids, in the order of the ids. */
fun <V : View> RecyclerView.ViewHolder.bindViews(vararg ids: Int): ReadOnlyProperty<Any?, List<V>> =
        LazyProperty { _, _ -> ids.map { holderView.viewOrThrow<V>(it) } }

fun View.bindColor(id: Int): ReadOnlyProperty<Any?, Int> = LazyProperty { _, _ -> ContextCompat.getColor(context, id) }

fun Activity.bindColor(id: Int): ReadOnlyProperty<Any?, Int> = LazyProperty { _, _ -> ContextCompat.getColor(this, id) }

fun View.bindString(id: Int): ReadOnlyProperty<Any?, String> = LazyProperty { _, _ -> this.resources.getString(id) }

fun Activity.bindString(id: Int): ReadOnlyProperty<Any?, String> = LazyProperty { _, _ -> this.resources.getString(id) }

/** A dimension in whole pixels. */
fun View.bindDimen(id: Int): ReadOnlyProperty<Any?, Int> = LazyProperty { _, _ -> this.resources.getDimensionPixelSize(id) }

fun Activity.bindDimen(id: Int): ReadOnlyProperty<Any?, Int> = LazyProperty { _, _ -> this.resources.getDimensionPixelSize(id) }

fun Activity.bindInteger(id: Int): ReadOnlyProperty<Any?, Int> = LazyProperty { _, _ -> this.resources.getInteger(id) }

/**
 * The same look-ups with the owner passed in; each returns a [Lazy] so callers can also read `.value`.
 */
object ViewBindings {
    @JvmStatic
    fun <V : View> bindView(view: View, id: Int): Lazy<V> = lazy(LazyThreadSafetyMode.NONE) { view.viewOrThrow<V>(id) }

    @JvmStatic
    fun <V : View> bindView(holder: RecyclerView.ViewHolder, id: Int): Lazy<V> = lazy(LazyThreadSafetyMode.NONE) { holder.holderView.viewOrThrow<V>(id) }

    @JvmStatic
    fun bindDimen(view: View, id: Int): Lazy<Int> = lazy(LazyThreadSafetyMode.NONE) { view.resources.getDimensionPixelSize(id) }

    @JvmStatic
    fun bindDimen(holder: RecyclerView.ViewHolder, id: Int): Lazy<Int> = bindDimen(holder.holderView, id)

    @JvmStatic
    fun bindString(view: View, id: Int): Lazy<String> = lazy(LazyThreadSafetyMode.NONE) { view.resources.getString(id) }

    @JvmStatic
    fun bindString(holder: RecyclerView.ViewHolder, id: Int): Lazy<String> = bindString(holder.holderView, id)

    @JvmStatic
    fun bindColor(view: View, id: Int): Lazy<Int> = lazy(LazyThreadSafetyMode.NONE) { ContextCompat.getColor(view.context, id) }

    @JvmStatic
    fun lazyContextString(context: Context, id: Int): Lazy<String> = lazy(LazyThreadSafetyMode.NONE) { context.getString(id) }
}
