package flipboard.toolbox.memcache

import android.os.AsyncTask
import android.util.LruCache
import java.lang.reflect.Type

/**
 * An object cache that keeps items in the least-recently-used memory cache.
 */
internal class LruMemoryCache private constructor(private val persister: ObjectCache): ObjectCache {
    /**
     * Capacity counts entries, not bytes, because sizeOf is not overridden: the eleventh distinct
     * key evicts the least recently used one.
     */
    private val cache: LruCache<String, Any> = LruCache<String, Any>(10) // We keep the last 10 items used in memory

    override fun put(key: String, obj: Any) {
        cache.put(key, obj)
        // The memory copy is visible at once, while the persister write runs on a background
        // thread, so a get right after put never waits on storage.
        object: AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg voids: Void): Void? {
                persister.put(key, obj)
                return null
            }
        }.execute()
    }

    override fun <T: Any> get(key: String, type: Class<T>): T? {
        var obj: Any? = cache.get(key)
        // A miss in memory falls through to the persister, and a hit from either source is put
        // back so the key becomes most recently used.
        if (obj == null) { // Not in memory, load it from the persister
            obj = persister.get(key, type)
        }
        if (obj != null) {
            cache.put(key, obj)
        }
        return obj as T?
    }

    /**
     * Same lookup as the Class overload, for generic types that a Class cannot express.
     */
    override fun <T: Any> get(key: String, type: Type): T? {
        var obj: Any? = cache.get(key)
        if (obj == null) { // Not in memory, load it from the persister
            obj = persister.get(key, type)
        }
        if (obj != null) {
            cache.put(key, obj)
        }
        return obj as T?
    }

    /**
     * Dump reads only the persister, so entries whose background write has not finished yet do not
     * appear.
     */
    override fun dump(): Map<String, Any> {
        return persister.dump()
    }

    /**
     * Both layers are cleared so a later get cannot reload a stale value from the persister.
     */
    override fun remove(key: String) {
        cache.remove(key)
        persister.remove(key)
    }

    override fun clear() {
        cache.evictAll()
        persister.clear()
    }
}
