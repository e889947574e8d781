/*
 * Fragment that shows the URL from its arguments in a web view with a progress bar. It matches the
 * URL against three configured links to send paired enter and exit usage events. Progress
 * callbacks animate the bar. The bar drops back to 0 after a load reaches 100 or when a request
 * fails. For the account-help link it also adds a text button to the host activity's toolbar.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.ChromeClientBase
import flipboard.gui.FLWebView
import flipboard.service.ConfigLoader
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.HelpshiftHelper

class LegalWebFragment : FlipboardFragment() {
    /**
     * Set in onCreate; stays null when the URL matches no configured link, which suppresses both
     * usage events.
     */
    private var legalType: String? = null

    class ProgressChromeClient(internal val progressBar: ProgressBar) : ChromeClientBase() {
        /**
         * Shared by every progress animation; an animation that ends with the bar at 100 resets it
         * to 0, so a finished load leaves an empty bar.
         */
        private val progressListener = object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if (progressBar.progress == 100) {
                    progressBar.progress = 0
                }
            }
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // Each callback starts a new 100 ms animation from the bar's current value to
            // newProgress; e.g. callbacks of 30 then 100 animate 30 to 100, after which the
            // listener resets the bar to 0.
            val animation = ObjectAnimator.ofInt(progressBar, "progress", newProgress)
            animation.duration = 100
            animation.interpolator = DecelerateInterpolator()
            animation.addListener(progressListener)
            animation.start()
        }
    }

    class ProgressWebViewClient(internal val progressBar: ProgressBar) : WebViewClient() {
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
            progressBar.progress = 0
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires arguments as set by newInstance; each getConfig()!! below throws if getConfig
        // returns null.
        val url = arguments!!.getString(EXTRA_URL) ?: ""
        // Terms and privacy need an exact match, while the account-help link only has to appear
        // inside the URL, so that link with a query appended still gives forget_username_pwd.
        legalType = if (url == ConfigLoader.getConfig()!!.TermsOfUseURLString) {
            "tos"
        } else if (url == ConfigLoader.getConfig()!!.PrivacyPolicyURLString) {
            "privacy_policy"
        } else if (url.contains(ConfigLoader.getConfig()!!.AccountHelpURLString)) {
            "forget_username_pwd"
        } else {
            null
        }

        legalType?.let {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, it).submit()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.generic_webview, container, false)
        val progressBar = root.findViewById(R.id.generic_webview_loading_progress) as ProgressBar
        val webView = root.findViewById(R.id.generic_webview_webview) as FLWebView
        webView.webChromeClient = ProgressChromeClient(progressBar)
        webView.webViewClient = ProgressWebViewClient(progressBar)
        webView.loadUrl(arguments!!.getString(EXTRA_URL))
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onCreate, so legalType is already set; the button is added only for the
        // account-help page and only when the host has a toolbar.
        if (legalType == "forget_username_pwd") {
            val activity = getFlipboardActivity()
            val toolbar = activity.toolbar
            if (toolbar != null) {
                val textView = LayoutInflater.from(context).inflate(R.layout.toolbar_text_button, toolbar, false) as TextView
                textView.setText(R.string.contact_us)
                textView.setOnClickListener { HelpshiftHelper.openHelpshiftChat(this@LegalWebFragment.activity, "detail") }
                toolbar.addView(textView)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Uses the same type as the enter event in onCreate, so either both events are sent or
        // neither is.
        legalType?.let {
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, it).submit()
        }
    }

    companion object {

        private val EXTRA_URL = "extra_url"
        private val EXTRA_NAV_FROM = "extra_nav_from"

        @JvmStatic
        fun newInstance(url: String, navFrom: String): LegalWebFragment {
            val f = LegalWebFragment()
            val args = Bundle()
            args.putString(EXTRA_URL, url)
            args.putString(EXTRA_NAV_FROM, navFrom)
            f.arguments = args
            return f
        }
    }
}
