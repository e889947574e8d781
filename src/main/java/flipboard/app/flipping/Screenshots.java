/*
 * obtain hands out the most recently released holder, bitmap included, or a new empty one; release
 * keeps at most POOL_SIZE holders and recycles the rest. Both are synchronized on the class, so
 * two threads never touch the list at once.
 */
package flipboard.app.flipping;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A small pool of screenshot bitmaps, so that taking a screenshot again reuses the memory of an
 * earlier one.
 */
public final class Screenshots {

    static final int POOL_SIZE = 2;
    static final List<HeaderConfig> pool = new ArrayList<>();

    private Screenshots() {
    }

    /** A screenshot holder drawing on the given background colour. */
    public static synchronized HeaderConfig obtain(Context context, int backgroundColor) {
        if (!pool.isEmpty()) {
            // Taking from the end makes the pool last-in, first-out.
            HeaderConfig config = pool.remove(pool.size() - 1);
            config.backgroundColor = backgroundColor;
            return config;
        }
        return new HeaderConfig(backgroundColor);
    }

    /** Returns the screenshot to the pool, or frees its bitmap when bitmaps are unloaded or the pool is full. */
    public static synchronized void release(HeaderConfig config) {
        if (Usage.unloadFlippingBitmaps || pool.size() >= POOL_SIZE) {
            if (config.bitmap != null) {
                config.bitmap.recycle();
                config.bitmap = null;
            }
            return;
        }
        pool.add(config);
    }
}
