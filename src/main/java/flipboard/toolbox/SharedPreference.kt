/*
 * Stores a property in shared preferences under its name: reads call get with the default, and
 * writes call set on a fresh editor, then apply it.
 */
package flipboard.toolbox

import android.content.SharedPreferences
import kotlin.reflect.KProperty

class SharedPreference<T>(
        private val sharedPreferences: SharedPreferences,
        private val defaultValue: T,
        private val get: (SharedPreferences, String?, T) -> T,
        private val set: (SharedPreferences.Editor, String, T) -> SharedPreferences.Editor
) : Preference2<T> {
    /**
     * This is always null, so each property's name is its key.
     */
    private val keyName: String? = null

    override fun getValue(thisRef: Any, property: KProperty<*>): T =
            get.invoke(sharedPreferences, keyName ?: property.name, defaultValue)

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        set(sharedPreferences.edit(), keyName ?: property.name, value).apply()
    }
}
