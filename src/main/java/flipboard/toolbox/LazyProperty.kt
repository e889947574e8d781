/*
 * Delegate that fills its value from the initializer on first read, unless a write came first.
 */
package flipboard.toolbox

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LazyProperty<T : Any>(
	private val initializer: () -> T
) : ReadWriteProperty<Any, T> {
	lateinit var value: T

	private var initialized = false

	@Synchronized 
	override fun getValue(thisRef: Any, property: KProperty<*>): T {
		if(!initialized) {
			// Going through setValue under the same lock sets the flag, so a successful
			// initializer runs at most once.
			setValue(thisRef, property, initializer.invoke())
		}
		return value
	}

	@Synchronized 
	override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
		this.value = value
		this.initialized = true
	}

}
