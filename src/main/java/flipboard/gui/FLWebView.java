/*
 * A WebView subclass whose constructors only pass through, and which publishes two scheme sets for
 * other code to consult. Both sets are unmodifiable, so the shared constants cannot change at run
 * time. HashSet lookups are case-sensitive, so a scheme matches only in the lower-case spelling
 * used here.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's web view. The scheme sets tell the web view clients which links the page may load
 * itself and which go to another app.
 */
public class FLWebView extends WebView {

    /** Schemes loaded or handled inside the web view. */
    public static final Set<String> HANDLED_SCHEMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "http", "https", "file", "about", "data", "javascript", "flipmag", "flipboard", "mailto")));

    /** Schemes passed on to another app. */
    public static final Set<String> EXTERNAL_SCHEMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "market", "tel", "sms", "geo", "intent")));

    public FLWebView(Context context) {
        super(context);
    }

    public FLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
