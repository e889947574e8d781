/*
 * Property delegate type that can be read and written from any owning object.
 */
package flipboard.toolbox

import kotlin.properties.ReadWriteProperty

interface Preference2<T> : ReadWriteProperty<Any, T>
