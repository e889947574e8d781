// Stand-in for Google Play services ads' com.google.android.gms.ads.AdListener (not served by any registry).
package com.google.android.gms.ads;

/**
 * Both callbacks do nothing unless overridden; AdLoader here only ever calls onAdFailedToLoad.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
