/*
 * Shows one web article inside a flip page: the view inflates a tablet or phone layout, sets up
 * the web view for zoomable wide-viewport pages and loads the item's source URL at once.
 * DetailWebClient and DetailChromeClient are the callbacks the web view drives during a load. Page
 * start fades in the tablet text indicator or the phone progress bar, and progress reports animate
 * the bar. Page finish or error calls hideLoadingIndicator, which runs its work as a posted task
 * and, on tablets, removes the indicator only after its fade-out has played.
 */
package flipboard.detail

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import flipboard.activities.FlipboardActivity2
import flipboard.app.R
import flipboard.feeditem.ValidWebItem
import flipboard.gui.ChromeClientBase
import flipboard.gui.FLWebView
import flipboard.gui.actionbar.FLToolbar
import flipboard.service.FlipboardManager
import flipboard.util.ArticleWebViewClient
import flipboard.util.ShareUtil

@SuppressLint("ViewConstructor")
class DetailItemView(activity: FlipboardActivity2, item: ValidWebItem) : FrameLayout(activity) {
    /**
     * Null when the inflated layout has no web_loading_progress view; then no chrome client is set
     * and progress is never shown.
     */
    val progressBar: ProgressBar?
    private val openLinksInline = true
    val webView: FLWebView
    /**
     * Null when the layout has no loading_indicator_with_text view; it is only shown or hidden on
     * tablets.
     */
    val loadingIndicator: View?
    private val layoutId: Int
    private val toolbar: FLToolbar
    /**
     * Uptime in milliseconds of the last back press DetailViewActivity counted for this page; it
     * starts at 0, so the first press always passes the 400 ms check.
     */
    var lastBackTime: Long = 0

    init {
        layoutId = if (FlipboardManager.instance.isTablet2)
            R.layout.detail_item_web_tablet
        else
            R.layout.detail_item_web

        // Attaches the layout into this frame, so the findViewById calls below search its
        // children.
        View.inflate(context, layoutId, this)

        toolbar = findViewById(R.id.toolbar)
        toolbar.setBackgroundColor(ContextCompat.getColor(toolbar.context, R.color.white))

        webView = findViewById(R.id.web_preview)
        webView.settings.apply {
            builtInZoomControls = true
            setSupportZoom(true)
            displayZoomControls = false
            loadWithOverviewMode = true
            useWideViewPort = true
            pluginState = WebSettings.PluginState.ON
            setSupportMultipleWindows(true)
        }

        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY

        // The client gets this view so page events can reach progressBar, loadingIndicator and
        // hideLoadingIndicator; offlineMode takes openLinksInline, which is fixed at true.
        webView.webViewClient = DetailWebClient(activity, this, activity).apply {
            offlineMode = openLinksInline
        }

        val indicator = findViewById<View>(R.id.loading_indicator_with_text)

        var pb = findViewById<ProgressBar>(R.id.web_loading_progress)
        // The chrome client is only installed when the bar exists, because DetailChromeClient
        // needs a non-null bar.
        if (pb != null) {
            webView.webChromeClient = DetailChromeClient(pb)
        }

        progressBar = pb
        loadingIndicator = indicator

        // Loading starts in the constructor, so the page downloads as soon as the adapter creates
        // the view, before it is on screen.
        webView.loadUrl(item.sourceUrl)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops any load still running once the page leaves the window, for example when the
        // adapter removes it.
        webView.stopLoading()
    }

    fun hideLoadingIndicator() {
        FlipboardManager.instance.post({
            progressBar?.progress = 0

            val loadingIndicator = loadingIndicator
            // The visibility test means only a shown indicator is faded; on phones only the bar's
            // progress is reset.
            if (FlipboardManager.instance.isTablet2 && loadingIndicator != null && loadingIndicator.visibility == View.VISIBLE) {
                val outAnim = AnimationUtils.loadAnimation(context, android.R.anim.fade_out)
                loadingIndicator.startAnimation(outAnim)
                val duration = outAnim.duration.toInt()
                // GONE is set only after the fade's own duration, so the animation plays out
                // before the view leaves the layout.
                FlipboardManager.instance.postDelayed(duration.toLong()) {
                    loadingIndicator.visibility = View.GONE
                }
            }
        })
    }

    class DetailChromeClient(val bar: ProgressBar) : ChromeClientBase() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            // a finished load resets the bar to empty
            val progress = if (newProgress == 100) 0 else newProgress
            // Slides from the bar's current value to the target over 200 ms at a constant rate; at
            // 30, a report of 70 moves the bar to 70, and a report of 100 moves it down to 0.
            val progressAnimator = ObjectAnimator.ofInt(bar, "progress", progress)
            progressAnimator.duration = 200
            progressAnimator.interpolator = LinearInterpolator()
            progressAnimator.start()
        }
    }

    class DetailWebClient(context: Context, val itemView: DetailItemView, val activity: FlipboardActivity2) : ArticleWebViewClient(context, null) {

        override fun onLoadResource(view: WebView, url: String?) {
            log.info("load resource %s", url)
            super.onLoadResource(view, url)
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            log.info("page started %s", url)
            super.onPageStarted(view, url, favicon)

            // The indicator's animation and visibility are changed directly here rather than
            // posted, so this must run on the UI thread.
            ShareUtil.assertOnUiThread("WebDetailView:showLoadingIndicator")
            // Tablets use the text indicator and phones the progress bar; either can be null.
            val loadingIndicator =
                if (FlipboardManager.instance.isTablet2) itemView.loadingIndicator else itemView.progressBar
            // An indicator that is already visible gets no second fade-in when another page start
            // follows.
            if (loadingIndicator != null && loadingIndicator.visibility != View.VISIBLE) {
                val inAnim = AnimationUtils.loadAnimation(itemView.context, android.R.anim.fade_in)
                loadingIndicator.startAnimation(inAnim)
                loadingIndicator.visibility = View.VISIBLE
            }
        }

        override fun onPageFinished(view: WebView, url: String?) {
            log.info("page finished %s", url)
            super.onPageFinished(view, url)
            itemView.hideLoadingIndicator()
        }

        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            log.info("page error %s - %s - %s", errorCode, description, failingUrl)
            super.onReceivedError(view, errorCode, description, failingUrl)
            // A failed load also clears the indicator, so it does not stay up after the error.
            itemView.hideLoadingIndicator()
        }
    }
}
