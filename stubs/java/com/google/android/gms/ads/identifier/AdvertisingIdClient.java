// Stand-in for Google Play services' com.google.android.gms.ads.identifier.AdvertisingIdClient (not served by any registry).
// Play services are unavailable here: no advertising id is ever returned.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

/**
 * getAdvertisingIdInfo always returns null rather than throwing, unlike the library, which throws
 * when Play services are unavailable; callers must check for null.
 */
public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        return null;
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
