// Stand-in for the Facebook Audience Network SDK's com.facebook.ads.AdChoicesView (not served by any registry).
// An empty view.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The native ad argument is ignored, so no ad choices icon appears, unlike the library's view.
 */
public class AdChoicesView extends LinearLayout {
    public AdChoicesView(Context context, NativeAd nativeAd) {
        super(context);
    }
}
