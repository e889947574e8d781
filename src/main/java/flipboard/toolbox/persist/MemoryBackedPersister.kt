/*
 * Wraps another ObjectCache with an unbounded HashMap that only remove and clear shrink. Every
 * method is synchronized on this instance, so the wrapped cache's calls, including the disk write
 * inside put, run under this lock one at a time.
 */
package flipboard.toolbox.persist

import flipboard.toolbox.memcache.ObjectCache
import java.lang.reflect.Type

/**
 * Keeps every object read or written in memory in front of a persister: writes go to both
 * (the persister at once, on the caller's thread), reads are served from memory and fall back to
 * the persister once per key.
 */
class MemoryBackedPersister(private val persister: ObjectCache) : ObjectCache {

    private val memory = HashMap<String, Any>()

    @Synchronized
    override fun put(key: String, obj: Any) {
        memory[key] = obj
        persister.put(key, obj)
    }

    override fun <T : Any> get(key: String, type: Class<T>): T? = get<T>(key, type as Type)

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    override fun <T : Any> get(key: String, type: Type): T? {
        // Once a key is in memory the requested type is no longer consulted; the object put or
        // first loaded is returned as it is, with an unchecked cast to T.
        val cached = memory[key]
        if (cached != null) {
            return cached as T
        }
        val loaded = persister.get<T>(key, type)
        // Misses are not remembered, so a key the persister lacks is looked up there again on
        // every get.
        if (loaded != null) {
            memory[key] = loaded
        }
        return loaded
    }

    @Synchronized
    override fun dump(): Map<String, Any> = persister.dump()

    @Synchronized
    override fun remove(key: String) {
        memory.remove(key)
        persister.remove(key)
    }

    @Synchronized
    override fun clear() {
        memory.clear()
        persister.clear()
    }
}
