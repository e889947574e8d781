/*
 * Checks ObjectPool, which keeps objects under a key and hands back the one stored most recently
 * first.
 */
package flipboard.toolbox;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ObjectPoolTest {

    @Test
    public void givesBackTheLastObjectPutUnderTheKey() {
        ObjectPool<String> pool = new ObjectPool<>(2, 3);
        Object a = new Object();
        Object b = new Object();
        pool.put("k", a);
        pool.put("k", b);
        assertNull(pool.get("other", Object.class));
        assertSame(b, pool.get("k", Object.class));
        // After get has taken b, only a is left. acquire returns it, and the key is then empty, so
        // get removes what it returns.
        assertSame(a, pool.acquire("k", Object.class));
        assertNull(pool.get("k", Object.class));
    }

    @Test
    public void keepsAtMostMaxPerKey() {
        // With both constructor arguments set to 1, only one object is kept per key.
        ObjectPool<String> pool = new ObjectPool<>(1, 1);
        Object a = new Object();
        pool.put("k", a);
        // release is a second way to hand an object back. This one is discarded because the key
        // already holds its one object.
        pool.release("k", new Object());
        assertSame(a, pool.get("k", Object.class));
        assertNull(pool.get("k", Object.class));
    }
}
