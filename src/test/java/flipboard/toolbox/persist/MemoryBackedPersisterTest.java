/*
 * Checks MemoryBackedPersister, which wraps an ObjectCache. The first read of a key goes to the
 * wrapped store and later reads come from memory, while puts and removes go straight through to
 * the store. CountingStore is an ObjectCache backed by a map that counts its reads, so each test
 * can see which calls reached it.
 */
package flipboard.toolbox.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import flipboard.toolbox.memcache.ObjectCache;

public class MemoryBackedPersisterTest {

    /** A persister in a map that counts its reads. */
    static class CountingStore implements ObjectCache {
        final Map<String, Object> map = new HashMap<>();
        /**
         * Only the Type overload of get increments this. The Class overload delegates to it, so
         * reads through either overload are counted.
         */
        int reads;

        @Override public void put(String key, Object obj) { map.put(key, obj); }
        @Override public <T> T get(String key, Class<T> type) { return get(key, (Type) type); }
        @SuppressWarnings("unchecked")
        @Override public <T> T get(String key, Type type) { reads++; return (T) map.get(key); }
        @Override public Map<String, Object> dump() { return map; }
        @Override public void remove(String key) { map.remove(key); }
        @Override public void clear() { map.clear(); }
    }

    @Test
    public void readsThePersisterOncePerKeyThenMemory() {
        CountingStore store = new CountingStore();
        store.map.put("k", "v");
        MemoryBackedPersister persister = new MemoryBackedPersister(store);
        assertEquals("v", persister.get("k", String.class));
        assertEquals("v", persister.get("k", String.class));
        // Two gets but one store read: the second was answered from memory.
        assertEquals(1, store.reads);
    }

    @Test
    public void writesAndRemovesGoThroughToThePersister() {
        CountingStore store = new CountingStore();
        MemoryBackedPersister persister = new MemoryBackedPersister(store);
        persister.put("k", 1);
        assertEquals(1, store.map.get("k"));
        persister.remove("k");
        assertNull(store.map.get("k"));
        // After the remove, neither the store nor the persister's memory holds the key, so get
        // returns null and not the 1 that was put earlier.
        assertNull(persister.get("k", Integer.class));
    }
}
