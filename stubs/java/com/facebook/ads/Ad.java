// Stand-in for the Facebook Audience Network SDK's com.facebook.ads.Ad (not served by any registry).
package com.facebook.ads;

/**
 * Implemented here only by NativeAd, whose loadAd reports no fill and whose destroy does nothing.
 */
public interface Ad {
    void loadAd();

    void destroy();
}
