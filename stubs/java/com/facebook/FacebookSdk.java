// Stand-in for the Facebook SDK's com.facebook.FacebookSdk (not served by any registry). Initializes nothing.
package com.facebook;

import android.content.Context;

/**
 * sdkInitialize ignores the context and only sets the flag that isInitialized returns.
 */
public final class FacebookSdk {
    private static boolean initialized;

    public static synchronized void sdkInitialize(Context applicationContext) {
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
