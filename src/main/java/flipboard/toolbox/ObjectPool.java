/*
 * A keyed pool of reusable objects. put, or its alias release, stores an object in the key's list,
 * and get, or acquire, pops the most recently stored one and casts it. Only get and put take the
 * instance lock, and the aliases go through them.
 */
package flipboard.toolbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps objects (views, mostly) for reuse, in one list per key; the object last put is the first
 * given back. Each key holds at most {@code maxPerKey} objects; a put beyond that is dropped.
 *
 * @param <K> the key type, e.g. the class or the view type the objects belong to
 */
public class ObjectPool<K> {

    private final Map<K, List<Object>> pools;
    private final int maxPerKey;

    /**
     * @param expectedKeys how many keys the pool expects (the initial size of its table)
     * @param maxPerKey    how many objects it keeps under one key
     */
    public ObjectPool(int expectedKeys, int maxPerKey) {
        // Twice the expected key count, with a minimum of 2, so the expected keys fit before the
        // map first grows; 10 keys give an initial capacity of 20.
        this.pools = new HashMap<>(Math.max(expectedKeys, 1) * 2);
        this.maxPerKey = maxPerKey;
    }

    /**
     * Takes an object kept under the key out of the pool, or null when there is none.
     * The object is cast to the type.
     */
    public synchronized <T> T get(K key, Class<T> type) {
        List<Object> pool = pools.get(key);
        if (pool == null || pool.isEmpty()) {
            return null;
        }
        // Removing from the end is constant time on an ArrayList and makes each key last-in
        // first-out. type.cast throws ClassCastException if an object of another type was put
        // under the key.
        return type.cast(pool.remove(pool.size() - 1));
    }

    public <T> T acquire(K key, Class<T> type) {
        return get(key, type);
    }

    /** Keeps the object under the key for a later get, unless the key's list is full. */
    public synchronized void put(K key, Object object) {
        List<Object> pool = pools.get(key);
        if (pool == null) {
            // The list is created on the first put for a key, sized for maxPerKey, and kept even
            // after gets empty it.
            pool = new ArrayList<>(maxPerKey);
            pools.put(key, pool);
        }
        // With maxPerKey at 0 or below nothing is ever kept. Objects are not checked for
        // duplicates, so putting the same object twice stores it twice and two gets can both
        // return it.
        if (pool.size() < maxPerKey) {
            pool.add(object);
        }
    }

    public void release(K key, Object object) {
        put(key, object);
    }
}
