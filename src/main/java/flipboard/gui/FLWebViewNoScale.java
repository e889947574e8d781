/*
 * A web view that turns zoom off once, at construction: zoom support, built-in zoom and the
 * on-screen zoom controls are all disabled in its WebSettings. Every constructor calls init after
 * super, so each way of creating the view gets the same settings.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;

/**
 * A web view that the user cannot zoom: pages are shown at their own scale.
 */
public class FLWebViewNoScale extends FLWebView {

    public FLWebViewNoScale(Context context) {
        super(context);
        init();
    }

    public FLWebViewNoScale(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FLWebViewNoScale(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        WebSettings settings = getSettings();
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
    }
}
