// Stand-in for Google Play services ads' com.google.android.gms.ads.AdRequest (not served by any registry).
package com.google.android.gms.ads;

/**
 * Holds only the no-fill code; the library's request builder and its other error codes are absent.
 */
public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }
}
