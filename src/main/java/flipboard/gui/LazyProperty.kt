/*
 * Delegated read-only property that computes its value on the first read and caches it.
 */
package flipboard.gui

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class LazyProperty<T, V>(private val initializer: (T, KProperty<*>) -> V) : ReadOnlyProperty<T, V> {
    /**
     * A private sentinel, not null, marks the unset state, so a null result is cached too.
     */
    private var value: Any? = UNINITIALIZED

    override fun getValue(thisRef: T, property: KProperty<*>): V {
        if (value == UNINITIALIZED) {
            value = initializer(thisRef, property)
        }
        @Suppress("UNCHECKED_CAST")
        return value as V
    }

    private object UNINITIALIZED
}
