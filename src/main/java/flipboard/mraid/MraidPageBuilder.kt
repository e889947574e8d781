/*
 * Wraps ad markup in a complete HTML document whose head carries a viewport tag, a zero-margin
 * style and the inline script from MraidScriptLoader. wrap is the only entry point and returns the
 * whole page as one string.
 */
package flipboard.mraid

import android.content.Context

/**
 * Builds the page an MRAID ad runs in: the ad's markup in the body of a page whose head first loads
 * the MRAID script, so the ad finds the `mraid` object when its own scripts run. The page fills the
 * view without margins and at the device's width.
 */
object MraidPageBuilder {

    fun wrap(adMarkup: String, context: Context): String {
        return "<!DOCTYPE html><html><head>" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"/>" +
                "<style>body { margin: 0; padding: 0; }</style>" +
                "<script type=\"text/javascript\">" + MraidScriptLoader.loadScript(context) + "</script>" +
                "</head><body>" + adMarkup + "</body></html>"
    }
}
