// Stand-in for Google Play services ads' com.google.android.gms.ads.formats.NativeCustomTemplateAd (not served by any registry).
package com.google.android.gms.ads.formats;

/**
 * AdLoader's builder drops both listeners, so neither is ever called and no ad of this type is
 * delivered.
 */
public interface NativeCustomTemplateAd {
    CharSequence getText(String assetName);

    NativeAd.Image getImage(String assetName);

    void recordImpression();

    interface OnCustomTemplateAdLoadedListener {
        void onCustomTemplateAdLoaded(NativeCustomTemplateAd ad);
    }

    interface OnCustomClickListener {
        void onCustomClick(NativeCustomTemplateAd ad, String assetName);
    }
}
