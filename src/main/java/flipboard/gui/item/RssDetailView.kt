/*
 * Renders an RSS feed item as a page inside a WebView. An HTML template is fetched through a
 * watched file, and its placeholders are filled from the feed item on a computation thread. The
 * filled page is then loaded into the web view on the main thread. The web view client sends
 * ordinary link taps to outside apps and turns bridge commands into new detail screens for HTML or
 * images, while the chrome client shows full-screen video in a dialog fragment. A loading
 * indicator appears at construction and fades once the page finishes or fails, and a failed
 * template fetch opens the source URL instead and closes the activity.
 */
package flipboard.gui.item

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.animation.AnimationUtils
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import flipboard.activities.DetailActivity
import flipboard.app.R
import flipboard.gui.ChromeClientBase
import flipboard.gui.FLBusyView
import flipboard.gui.FLWebView
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.bindView
import flipboard.gui.video.ConfirmDialogListener
import flipboard.gui.video.VideoFragment
import flipboard.model.FeedItem
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.WatchedFile
import flipboard.template.TemplateTokenizer
import flipboard.template.TokenPatterns
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.UrlUtil
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.observeMainThread
import flipboard.toolbox.subscribeComputation
import flipboard.util.ArticleWebViewClient
import flipboard.util.DateFormatter
import flipboard.util.FlipboardIntents
import flipboard.util.ShareUtil
import rx.Observable
import java.net.URLDecoder
import java.util.Locale

/**
 * Registers itself as the template file's listener at the end of init, and unregisters on content,
 * failure, service-down or detach, whichever comes first.
 */
class RssDetailView(val detailActivity: DetailActivity, private val feedItem: FeedItem) : FrameLayout(detailActivity), DetailItemHost, WatchedFile.WatchedFileListener {
    private var feedLoader: WatchedFile? = null
    /**
     * Set when the first "<head>" token gets the style block. It is never reset, so any later
     * "<head>" token, even in a second fillTemplate call, is copied through unchanged.
     */
    private var headInjected: Boolean = false
    private var loadingSpinner: FLBusyView? = null
    private var loadingTextIndicator: View? = null
    var mgr: FlipboardManager = FlipboardManager.instance
    /**
     * Chooses the layout in init and the form-factor string handed to the page script in
     * onContent.
     */
    var tablet: Boolean = FlipboardManager.instance.isTablet2
    /**
     * Built only on the first full-screen video request. Dismissing its confirm dialog removes the
     * custom view and dismisses the fragment, the same as when the page ends the video.
     */
    val videoFragment: VideoFragment by lazy {
         VideoFragment().apply {
             setConfirmDialogListener(object : ConfirmDialogListener() {
                 override fun onDismiss(dialog: android.support.v4.app.DialogFragment) {
                    hideVideoFragment()
                }
            })
        }
    }

    val web: FLWebView by bindView(R.id.web_preview)

    init {

        // Inflated into this view, so the toolbar, web preview and indicator ids are looked up
        // from whichever layout was chosen.
        View.inflate(context, if (tablet) R.layout.detail_item_web_tablet else R.layout.detail_item_web, this)

        if (!tablet) {
            (findViewById(R.id.toolbar) as FLToolbar).styled.dividerEnabled = true
        }
        DetailActivity.setupToolbars(this, feedItem, detailActivity)

        val prefs = detailActivity.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
        // A URL saved under "override_rss_html" wins over the configured template URL. The result
        // is the file name watched at the end of init.
        val templateHTML = prefs.getString("override_rss_html", ConfigLoader.getConfig().FeedTemplateHTMLURLString)

        web.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY

        val webSettings = web.settings
        webSettings.setPluginState(WebSettings.PluginState.ON)

        loadingSpinner = findViewById(R.id.loading_indicator_spinner) as FLBusyView?
        loadingTextIndicator = findViewById(R.id.loading_indicator_with_text)
        // Shown before any content arrives. It is hidden only by fadeOutLoadingIndicator, from
        // onPageFinished or onReceivedError.
        showLoadingIndicator()

        web.webViewClient = object : ArticleWebViewClient(detailActivity, feedItem) {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Only links the base client leaves unhandled are opened outside. Returning true
                // in every case means the WebView never navigates away from the filled template
                // itself.
                if (!super.shouldOverrideUrlLoading(view, url)) {
                    // Restore escaped "/%23" fragments to "/#" before opening the URL
                    val browserUrl = url.replace(Regex("/%23"), "/#")
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(browserUrl))
                    // Uses an external app when one can handle ACTION_VIEW for the URL, and
                    // otherwise falls back to ShareUtil's detail-URL path with this item's
                    // section.
                    if (DisplayUtil.canHandleIntent(context, intent)) {
                        detailActivity.startActivity(intent)
                    } else {
                        ShareUtil.openDetailUrl(detailActivity, browserUrl, feedItem.sectionID)
                    }
                }
                return true
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                fadeOutLoadingIndicator()
                log.debug("error received %s - %s - %s", errorCode, description, failingUrl)
            }

            override fun onPageFinished(view: WebView, url: String) {
                fadeOutLoadingIndicator()
            }

            override fun handleFlipmagUrl(command: String, uri: android.net.Uri?, view: WebView): Boolean {
                if (!super.handleFlipmagUrl(command, uri, view)) {
                    // Both bridge branches build the same detail intent for the current section's
                    // remote id, with null when there is no section, and differ only in the extra
                    // they attach.
                    if (command.startsWith("//showHTML")) {
                        val ctx = detailActivity
                        val section = detailActivity.getSection()
                        val intent = FlipboardIntents.createDetailIntent(ctx, null,
                                if (section != null) section.tocSection.remoteid else null, true, false, "detail")

                        // Pulls the src of an encoded img tag out of the command. For
                        // "...%3Cimg%20src%3D%22a.jpg%22%20alt..." the start is just past the 9
                        // characters of "src%3D%22", and the end is the next "%22%20", giving
                        // "a.jpg". Without "%22%20" it ends at the next "%22", and without that at
                        // the end of the command.
                        if (command.contains("%3Cimg") && command.contains("src%3D%22")) {
                            val startPosition = command.indexOf("src%3D%22") + 9
                            var endPosition = command.indexOf("%22%20", startPosition)
                            if (endPosition == -1) endPosition = command.indexOf("%22", startPosition)
                            if (endPosition == -1) endPosition = command.length
                            val source = command.substring(startPosition, endPosition)
                            intent.putExtra("detail_image_url", UrlUtil.decode(source))

                            detailActivity.startActivity(intent)
                            detailActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                        } else {
                            // Passes the text after "//showHTML?url=" still encoded. It is an
                            // empty string if that marker is absent.
                            intent.putExtra("flipmag_show_html", command.substringAfter("//showHTML?url=", ""))
                            detailActivity.startActivity(intent)
                        }
                    } else if (command.startsWith("//showImage")) {
                        // Prefers the parsed query parameter and decodes the command text by hand
                        // as UTF-8 only when no Uri was given.
                        val imageUrl = if (uri != null) uri.getQueryParameter("url") else URLDecoder.decode(command.substringAfter("//showImage?url=", ""), "UTF-8")

                        log.info("FLBridge showImage %s, imageUrl %s", command, imageUrl)

                        val ctx = detailActivity
                        val section = detailActivity.getSection()
                        val intent = FlipboardIntents.createDetailIntent(ctx, null,
                                if (section != null) section.tocSection.remoteid else null, true, false, "detail")
                        intent.putExtra("detail_image_url", imageUrl)
                        detailActivity.startActivity(intent)
                        detailActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    }

                    // Runs whenever the base client did not handle the command, even for commands
                    // matching neither branch, so the page's bridge is told it may send the next
                    // command.
                    view.loadUrl("javascript:FLBridge.setReady(true);")
                }

                return true
            }

            override fun handleFlipboardUrl(command: String, uri: android.net.Uri, view: WebView): Boolean {
                if (!super.handleFlipboardUrl(command, uri, view)) {
                    view.loadUrl("javascript:FLBridge.setReady(true);")
                }
                return true
            }

        }

        val chromeClient = object : ChromeClientBase() {
            override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
                // The video fragment is shown only when the activity reports it can show a dialog.
                // Otherwise the custom view request is dropped.
                if (detailActivity.canShowDialog()) {
                    videoFragment.showCustomView(view, callback)
                    videoFragment.show(detailActivity.supportFragmentManager, "video_fragment")
                }
            }

            override fun onHideCustomView() {
                hideVideoFragment()
            }
        }
        web.setWebChromeClient(chromeClient)

        // Registered last, after the web clients and indicators are set up. The result drives
        // onContent, onFailure or onServiceDown.
        feedLoader = mgr.watchFile(templateHTML, this)
    }

    fun fadeOutLoadingIndicator() {
        // Starts a fade-out and sets the view to GONE only after the animation's duration has
        // passed, so it stays visible while fading. It does nothing if the view is already hidden
        // or missing.
        val indicatorView = if (FlipboardManager.instance.isTablet2) loadingTextIndicator else loadingSpinner
        if (indicatorView != null && indicatorView.visibility == View.VISIBLE) {
            mgr.runOnUiThread {
                val fadeOut = AnimationUtils.loadAnimation(detailActivity, android.R.anim.fade_out)
                indicatorView.startAnimation(fadeOut)
                val fadeOutDuration = fadeOut.duration.toInt()
                mgr.handler.postDelayed({ indicatorView.visibility = View.GONE }, fadeOutDuration.toLong())
            }
        }
    }

    private fun showLoadingIndicator() {
        flipboard.util.DebugTrace.mark("RSSDetailView:showLoadingIndicator")
        val indicatorView = if (FlipboardManager.instance.isTablet2) loadingTextIndicator else loadingSpinner
        // Fades in only if the view is not already visible, so repeated calls do not restart the
        // animation.
        if (indicatorView != null && indicatorView.visibility != View.VISIBLE) {
            val fadeIn = AnimationUtils.loadAnimation(detailActivity, android.R.anim.fade_in)
            indicatorView.startAnimation(fadeIn)
            indicatorView.visibility = View.VISIBLE
        }
    }

    override fun onContent(remote: String, data: ByteArray, fresh: Boolean) {
        // The template bytes become a String with the platform default charset and are filled off
        // the main thread. The WebView is touched only after observeMainThread.
        Observable.just(data)
                .subscribeComputation()
                .map { bytes -> fillTemplate(String(bytes)) }
                .observeMainThread()
                .doOnNext {
                    val formFactor = if (tablet) "'tablet'" else "'phone'"

                    // Sets two window globals on the web view through a javascript: URL before the
                    // filled HTML is loaded.
                    web.loadUrl("javascript:window.flipboardShowImageEnabled = true;window.flipboardFormFactor = $formFactor;")

                    var baseUrl: String? = null
                    // A base URL is given only when rssBaseURL exists and differs from sourceURL.
                    // Otherwise the data loads with a null base.
                    if (feedItem.rssBaseURL != null && feedItem.rssBaseURL != feedItem.sourceURL)
                        baseUrl = feedItem.rssBaseURL
                    web.loadDataWithBaseURL(baseUrl, it, "text/html", "utf-8", null)
                }
                .doOnTerminate {
                    // Runs after both success and error, so later updates of the template file are
                    // no longer delivered here.
                    feedLoader?.removeListener(this)
                }
                .subscribe(BaseSubscriber())
    }

    override fun onFailure(msg: String) {
        mgr.runOnUiThread {
            // With no template, the item's source URL is handed to whatever handles ACTION_VIEW
            // and this detail screen closes. onServiceDown does the same.
            detailActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(feedItem.sourceURL)))
            detailActivity.finish()
        }

        feedLoader?.removeListener(this)
    }

    override fun onServiceDown(msg: String) {
        mgr.runOnUiThread {
            detailActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(feedItem.sourceURL)))
            detailActivity.finish()
        }

        feedLoader?.removeListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        feedLoader?.removeListener(this)
        // Unregisters first so template content arriving after detach is not loaded into a stopped
        // view.
        web.stopLoading()
    }

    override fun getItem(): FeedItem? {
        return feedItem
    }

    /**
     * Yields the item's custom classes plus "fullscreen", separated by a space. For example "dark"
     * becomes "dark fullscreen", and null or empty becomes just "fullscreen".
     */
    private val customClasses: String
        get() {
            val builder = StringBuilder()
            if (feedItem.rssCustomClasses != null) {
                builder.append(feedItem.rssCustomClasses)
            }
            if (builder.isNotEmpty()) {
                builder.append(" ")
            }
            builder.append("fullscreen")
            return builder.toString()
        }

    private fun hideVideoFragment() {
        videoFragment.removeCustomView()
        videoFragment.dismissAllowingStateLoss()
    }

    private fun fillTemplate(htmlTemplate: String): String {
        val templateTokenizer = TemplateTokenizer(htmlTemplate)
        templateTokenizer.setPatterns(templateFilter)

        // Capacity is 1.5 times the template length as a first guess, and the builder still grows
        // past it.
        val builder = StringBuilder((htmlTemplate.length * 1.5f).toInt())
        // next() returns -1 once the template is used up. Each other result is one token, handled
        // by its type below.
        while (templateTokenizer.next() != -1) {
            when (templateTokenizer.type()) {
                TOKEN_LITERAL -> builder.append(templateTokenizer.text())
                TOKEN_LANGUAGE -> builder.append(Locale.getDefault().language)
                TOKEN_CUSTOM_CLASSES -> builder.append(UrlUtil.escapeHtml(customClasses))
                TOKEN_TITLE -> builder.append(if (feedItem.title != null) UrlUtil.escapeHtml(feedItem.title) else "")
                TOKEN_FEED_TITLE -> builder.append(if (feedItem.feedTitle != null) UrlUtil.escapeHtml(feedItem.feedTitle) else "")
                // dateCreated is multiplied by 1000 because the formatter receives milliseconds.
                TOKEN_DATE -> builder.append(UrlUtil.escapeHtml(DateFormatter.format(detailActivity, feedItem.dateCreated * 1000).toString()))
                TOKEN_SOURCE_URL -> {
                    var url = ""
                    val sourceUrl = feedItem.sourceURL
                    if (sourceUrl != null) {
                        url = UrlUtil.escapeHtml(sourceUrl.replace(Regex("/#"), "/%23")) ?: ""
                    }
                    builder.append(url)
                }
                TOKEN_AUTHOR -> builder.append(if (feedItem.authorDisplayName != null) UrlUtil.escapeHtml(feedItem.authorDisplayName) else "")
                // Inserted without escaping, since the item text is placed into the page as
                // markup.
                TOKEN_TEXT -> builder.append(feedItem.rssText)
                TOKEN_HEAD -> {
                    if (!headInjected) {
                        // HEAD_STYLE begins with its own "<head>" tag, so replacing the token
                        // keeps the element open and adds the font rules at its top.
                        builder.append(HEAD_STYLE)
                        headInjected = true
                    } else {
                        builder.append(templateTokenizer.text())
                    }
                }
            }
        }
        return builder.toString()
    }

    companion object {

        /**
         * Declares four font families whose files come from the app's bundled assets, for the
         * template's CSS to use.
         */
        private val HEAD_STYLE = """<head><style type="text/css">@font-face{font-family: HelveticaNeueLTW1G-MdCn; src: url(file:///android_asset/fonts/HelveticaNeueLTW1G-MdCn.otf)}@font-face{font-family: HelveticaNeueLTW1G-LtCn; src: url(file:///android_asset/fonts/HelveticaNeueLTW1G-LtCn.otf)}@font-face{font-family: HelveticaNeueLTW1G-Cn; src: url(file:///android_asset/fonts/HelveticaNeueLTW1G-Cn.otf)}@font-face{font-family: HelveticaNeueLTW1G-BdCn; src: url(file:///android_asset/fonts/HelveticaNeueLTW1G-BdCn.otf)}</style>"""

        private val TOKEN_LANGUAGE = 1
        private val TOKEN_CUSTOM_CLASSES = 2
        private val TOKEN_TITLE = 3
        private val TOKEN_FEED_TITLE = 4
        private val TOKEN_DATE = 5
        private val TOKEN_SOURCE_URL = 6
        private val TOKEN_AUTHOR = 7
        private val TOKEN_TEXT = 8
        private val TOKEN_HEAD = 9
        private val TOKEN_LITERAL = 0

        /**
         * Each placeholder text maps to the token type that fillTemplate switches on.
         */
        private val templateFilter = TokenPatterns().apply {
            add("{language}", TOKEN_LANGUAGE)
            add("{custom}", TOKEN_CUSTOM_CLASSES)
            add("{title}", TOKEN_TITLE)
            add("{feedTitle}", TOKEN_FEED_TITLE)
            add("{date}", TOKEN_DATE)
            add("{sourceURL}", TOKEN_SOURCE_URL)
            add("{author}", TOKEN_AUTHOR)
            add("{text}", TOKEN_TEXT)
            add("<head>", TOKEN_HEAD)
            // Matches either a single "{" or "<" that starts no placeholder, or a run of
            // characters containing neither, so all text between placeholders is copied as literal
            // tokens.
            add("({|<)|[^{<]+", TOKEN_LITERAL)
            compile()
        }
    }
}
