/*
 * The contract shared by FileObjectCache and MemoryBackedPersister: string keys map to objects, a
 * Type-based get reads generic types, and dump reads everything back. MemoryBackedPersister layers
 * memory over another implementation of it.
 */
package flipboard.toolbox.memcache

import java.lang.reflect.Type

/**
 * A store of objects by string key.
 */
interface ObjectCache {
    /**
     * Both implementations replace any object already stored under the key.
     */
    fun put(key: String, obj: Any)

    /** The object stored under the key as the class, or null when there is none. */
    fun <T : Any> get(key: String, type: Class<T>): T?

    /** As the Class overload, for generic types such as a list of items. */
    fun <T : Any> get(key: String, type: Type): T?

    /** Every stored key with its object. */
    fun dump(): Map<String, Any>

    fun remove(key: String)

    fun clear()
}
