// Stand-in for Google Play services ads' com.google.android.gms.ads.formats.NativeAd (not served by any registry).
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

/**
 * Only the Image type is declared; no ad image is ever produced, since AdLoader never delivers an
 * ad.
 */
public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
