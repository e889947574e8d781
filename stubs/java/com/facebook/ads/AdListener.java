// Stand-in for the Facebook Audience Network SDK's com.facebook.ads.AdListener (not served by any registry).
package com.facebook.ads;

/**
 * NativeAd here only ever calls onError, so onAdLoaded and onAdClicked never run.
 */
public interface AdListener {
    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
