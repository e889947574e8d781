// Stand-in for the Facebook Audience Network SDK's com.facebook.ads.MediaView (not served by any registry).
// An empty view: no ad media is ever loaded.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * setNativeAd ignores its argument, whereas the library's view shows the ad's media.
 */
public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd nativeAd) {
    }
}
