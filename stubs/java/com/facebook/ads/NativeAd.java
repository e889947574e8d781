// Stand-in for the Facebook Audience Network SDK's com.facebook.ads.NativeAd (not served by any registry).
// It serves no ad: loadAd() reports "no fill" to the listener and makes no network request.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/**
 * The no-fill error reaches the listener before loadAd returns, and only if setAdListener was
 * called first; the library reports later, after a network request. Every ad field getter returns
 * null.
 */
public class NativeAd implements Ad {
    private final String placementId;
    private AdListener adListener;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public void loadAd() {
        if (adListener != null) {
            adListener.onError(this, AdError.NO_FILL);
        }
    }

    @Override
    public void destroy() {
    }

    public String getId() {
        return placementId;
    }

    public Image getAdCoverImage() {
        return null;
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public void registerViewForInteraction(View view) {
    }

    public void unregisterView() {
    }

    public static class Image {
        private final String url;
        private final int width;
        private final int height;

        public Image(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
