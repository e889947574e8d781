// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability (not served by any
// registry). Play services are reported missing, so the Google sign-in and ad paths are never taken.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
