/*
 * Hosts MRAID ad markup in a WebView inside a RelativeLayout and connects the page's mraid
 * JavaScript object with native Android views. Page scripts call JsBridge methods, which update
 * the shared state field, customClose and pageLoaded and pass actions to the assignable callback
 * lambdas. Native code answers through MraidScriptExecutor and postInit, which evaluate mraid.*
 * calls in the page. Setup needs both the page's onPageLoaded signal and a layout pass, and
 * whichever comes second runs postInit, which moves state from LOADING to DEFAULT. Expanding moves
 * the WebView into a full-screen container added to the Activity, leaving a bitmap snapshot
 * inline, and closing reverses this with a slide-down animation.
 */
package flipboard.mraid

import flipboard.app.R
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import flipboard.mraid.MraidView.ViewState.DEFAULT
import flipboard.mraid.MraidView.ViewState.EXPANDED
import flipboard.mraid.MraidView.ViewState.LOADING
import flipboard.mraid.MraidView.ViewState.RESIZED
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.cache.MeteredPage

/**
 * The context must be an Activity, because displayMetrics and expand cast it to one to read the
 * display and to add the expanded container.
 */
class MraidView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : RelativeLayout(context, attrs, defStyleAttr), MeteredPage {

    // Resumes or pauses MRAID content depending on its visibility
    override fun setMetered(visible: Boolean) {
        // Pausing and resuming the WebView goes together with the viewable event, so the page
        // learns of every change that the host reports through MeteredPage.
        if (visible) {
            webView.onResume()
            scriptExecutor.sendViewableChange(true)
        } else {
            webView.onPause()
            scriptExecutor.sendViewableChange(false)
        }

        return
    }

    // Executes various system commands passed by webView
    @JvmField
    val jsBridge = JsBridge()

    // Web view - engine of all MRAID related stuff
    private val webView = object : WebView(context) {
        // Window visibility also pauses and resumes the WebView on its own, apart from setMetered,
        // but it sends no viewable event to the page.
        override fun onWindowVisibilityChanged(visibility: Int) {
            super.onWindowVisibilityChanged(visibility);

            if (visibility == VISIBLE) {
                onResume()
            } else {
                onPause()
            }
        }

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            super.onLayout(changed, left, top, right, bottom)
            // The WebView's own layout passes act on the shared state. In LOADING, postInit runs
            // only once the page has reported loading. In EXPANDED, this fires after the view is
            // laid out inside the full-screen container, so the reported position is the expanded
            // one, and mraidViewExpanded runs on every such layout pass.
            when (state) {
                LOADING -> if (pageLoaded) {
                    postInit()
                }
                EXPANDED -> {
                    currentPosition = getScreenRect(this)
                    scriptExecutor.sendCurrentPosition()
                    scriptExecutor.sendStateChange()

                    mraidViewExpanded()
                }
                DEFAULT -> {
                    currentPosition = Rect(defaultPosition)
                    scriptExecutor.sendCurrentPosition()
                    scriptExecutor.sendStateChange()
                }
                else -> {}
            }
        }
    }.apply {
        layoutParams = LayoutParams(MATCH_PARENT, MATCH_PARENT)
        isScrollContainer = false
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        isFocusableInTouchMode = true
        // Methods of jsBridge marked @JavascriptInterface become callable from page scripts. The
        // platform calls them on a background thread, so expand, close and postInit post their
        // view work to the UI thread.
        addJavascriptInterface(jsBridge, "FlipboardMRAIDBridge")
        settings.apply {
            javaScriptEnabled = true
        }
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
        }
        webViewClient = object : WebViewClient() {
            // Returning true stops the WebView from leaving the ad document, and every navigation
            // the page tries goes to the open-browser callback instead.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                mraidNativeFeatureOpenBrowser(url)
                return true
            }
        }
    }.also { addView(it) }

    // Whether the content uses its own close button instead of the native one
    private var customClose = false

    // Current position of the MRAID content on the screen
    private var currentPosition = Rect()

    // Base position of the MRAID content on the screen
    private var defaultPosition = Rect()

    // Max size of the MRAID content on the screen
    private var screenSize = Size()

    // Main features supported by MRAID framework
    var supportedFeatures = listOf<MraidFeature>()

    /**
     * No-op defaults let the bridge call any callback before the host has assigned one.
     */
    private val emptyAction = {}
    private val emptyStringAction = { param: String -> }

    // Called when someone clicks on the tel: link inside Mraid content
    var mraidNativeFeatureCallTel = emptyStringAction
    /**
     * Called for every link the WebView would navigate to, and for JsBridge.open URLs that start
     * with neither sms: nor tel:.
     */
    var mraidNativeFeatureOpenBrowser = emptyStringAction

    // Called when someone clicks on the sms: link inside Mraid content
    var mraidNativeFeatureSendSms = emptyStringAction

    // Called before playing the video
    var mraidNativeFeaturePlayVideo = emptyStringAction

    // Called if Mraid content is expanded
    var mraidViewExpanded = emptyAction

    // Called if Mraid content is closed
    var mraidViewClosed = emptyAction

    // Called if MRAID is loaded in web view
    var mraidViewLoaded = emptyAction

    // Container with display information
    private val displayMetrics: DisplayMetrics = DisplayMetrics().apply {
        (context as Activity).windowManager.defaultDisplay.getMetrics(this)
    }

    // Container viewed in expanded state
    private val expandedContainer = RelativeLayout(context)

    // Close button viewed in expanded state
    private val closeButton = ImageView(context)
            .apply { setImageResource(R.drawable.mraid_close) }

    // Mraid content flag - if its ready to be opened or not
    private var pageLoaded = false

    // Initial content state
    private var state = DEFAULT

    // Main executor of all scripts sent to MRAID webView
    private val scriptExecutor = MraidScriptExecutor()

    /**
     * Loading the blank page first drops any earlier ad. Setting LOADING makes the next layout
     * capture the screen size and default position. With empty data the view stays on the blank
     * page in LOADING, because no page exists to call onPageLoaded.
     */
    fun setData(data: String) {
        webView.loadUrl("about:blank")
        state = LOADING
        if (!TextUtils.isEmpty(data)) {
            webView.loadDataWithBaseURL(null, MraidPageBuilder.wrap(data, context), "text/html", "UTF-8", null)
        }
    }

    /**
     * Each value is sent as written to mraid.fireStateChangeEvent.
     */
    enum class ViewState(val value: String) {
        DEFAULT("default"),
        LOADING("loading"),
        EXPANDED("expanded"),
        RESIZED("resized"),
        HIDDEN("hidden")
    }

    /**
     * For each entry in supportedFeatures, its value is passed to mraid.setSupports with true.
     */
    enum class MraidFeature(val value: String) {
        SMS("sms"),
        TEL("tel"),
        INLINE_VIDEO("inlineVideo"),
        CALENDAR("calendar"),
        STORE_PICTURE("storePicture")
    }

    /**
     * Only INLINE is ever sent, from postInit.
     */
    enum class PlacementType(val value: String) {
        INLINE("inline"),
        INTERSTITIAL("interstitial")
    }

    /**
     * Each method builds a JavaScript statement from the current fields and runs it in the WebView
     * through DisplayUtil.evaluateJs.
     */
    inner class MraidScriptExecutor {
        fun sendStateChange() {
            DisplayUtil.evaluateJs(webView, "mraid.fireStateChangeEvent(\"${state.value}\")")
        }

        /**
         * The pixel rect is converted with DisplayUtil.toDip before it is sent, one call per
         * coordinate.
         */
        fun sendCurrentPosition() {
            currentPosition.apply {
                val left = DisplayUtil.toDip(left, context)
                val top = DisplayUtil.toDip(top, context)
                val width = DisplayUtil.toDip(width(), context)
                val height = DisplayUtil.toDip(height(), context)
                DisplayUtil.evaluateJs(webView, "mraid.setCurrentPosition($left, $top, $width, $height)")
            }
        }

        fun sendSupportedFeatures() {
            // Each feature gets its own evaluateJs call, and an empty list sends nothing.
            supportedFeatures.forEach { DisplayUtil.evaluateJs(webView, "mraid.setSupports(\"${it.value}\", true);") }
        }

        fun sendViewableChange(newVisibility: Boolean) {
            DisplayUtil.evaluateJs(webView, "mraid.fireViewableChangeEvent($newVisibility)")
        }
    }

    inner class JsBridge {
        @JavascriptInterface
        fun open(url: String) {
            // The prefix checks are case-sensitive, so "SMS:123" goes to the browser callback, not
            // to the SMS one.
            when {
                url.startsWith("sms:") -> mraidNativeFeatureSendSms(url)
                url.startsWith("tel:") -> mraidNativeFeatureCallTel(url)
                else -> mraidNativeFeatureOpenBrowser(url)
            }
        }

        @JavascriptInterface
        fun onPageLoaded() {
            pageLoaded = true

            mraidViewLoaded()

            // If layout has not happened yet, the WebView's LOADING layout branch calls postInit
            // later instead.
            if (isLaidOut) postInit()
        }

        @JavascriptInterface
        fun useCustomClose(useCustomClose: Boolean) {
            // Read only when expand builds the container, so a change made while expanded takes
            // effect at the next expand.
            customClose = useCustomClose
        }

        @JavascriptInterface
        fun expand() {
            // The state is set before the UI work is posted, so a second expand call that arrives
            // before the post runs is ignored.
            if (state == DEFAULT) {
                state = EXPANDED

                DisplayUtil.runOnUiThread {
                    // The snapshot keeps the inline slot showing the ad while the WebView moves to
                    // the full-screen container.
                    val bitmap = Bitmap.createBitmap(webView.width, webView.height, Bitmap.Config.RGB_565)
                    val canvas = Canvas(bitmap)
                    webView.draw(canvas)

                    with(ImageView(context)) {
                        setImageBitmap(bitmap)
                        this@MraidView.addView(this)
                    }

                    // A view can have only one parent, so the WebView must leave this layout
                    // before expandedContainer can add it.
                    removeView(webView)

                    with(expandedContainer) {
                        // Removes the snapshot ImageView left from an earlier close.
                        removeAllViews()

                        animation = AnimationUtils.loadAnimation(context, R.anim.mraid_slide_up)
                        layoutParams = LayoutParams(MATCH_PARENT, MATCH_PARENT)

                        addView(webView)
                        if (!customClose) {
                            addView(closeButton.apply {
                                layoutParams = LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                                    // The margins are raw pixels, not dips.
                                    setMargins(40, 40, 40, 40)
                                    addRule(ALIGN_PARENT_TOP)
                                    addRule(ALIGN_PARENT_RIGHT)
                                }
                                // The same closeButton is reused across expansions, and its click
                                // runs this bridge's close directly.
                                setOnClickListener { close() }
                            })
                        }
                        (context as Activity).addContentView(expandedContainer, LayoutParams(MATCH_PARENT, MATCH_PARENT))

                    }


                }
            }
        }

        @JavascriptInterface
        fun close() {
            DisplayUtil.runOnUiThread {
                // Only EXPANDED or RESIZED can close, and any other state makes the call a no-op.
                if (state == EXPANDED || state == RESIZED) {
                    state = DEFAULT
                } else {
                    return@runOnUiThread
                }

                // Drops the inline snapshot so the WebView can take its place again.
                removeAllViews()

                // The container is swapped for a bitmap of itself, which frees the WebView to
                // return inline while the picture slides away.
                val bitmap = Bitmap.createBitmap(expandedContainer.width, expandedContainer.height, Bitmap.Config.RGB_565)
                val canvas = Canvas(bitmap)
                expandedContainer.draw(canvas)
                expandedContainer.removeAllViews()
                expandedContainer.addView(ImageView(context).apply { setImageBitmap(bitmap) })

                // The next layout of the WebView in DEFAULT resets currentPosition to
                // defaultPosition and reports the state change.
                addView(webView)

                with(AnimationUtils.loadAnimation(context, R.anim.mraid_slide_down)) {
                    setAnimationListener(object: Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation?) {}

                        // The container leaves the Activity's content only after the animation
                        // ends, so mraidViewClosed fires after the slide-down.
                        override fun onAnimationEnd(animation: Animation?) {
                            with(expandedContainer) {
                                removeAllViews()
                                (parent as ViewGroup).removeView(this)

                            }
                            mraidViewClosed()
                        }

                        override fun onAnimationStart(animation: Animation?) {}
                    })
                    expandedContainer.startAnimation(this)
                }
            }

        }

        @JavascriptInterface
        fun playVideo(url: String) {
            mraidNativeFeaturePlayVideo(url)
        }
    }

    /**
     * MraidView measures itself only while LOADING, so defaultPosition and screenSize hold their
     * pre-ready values after that.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (state == LOADING) {

            with(displayMetrics) {
                val newWidth = widthPixels
                val newHeight = heightPixels
                if (newWidth != screenSize.width || newHeight != screenSize.height) {
                    screenSize = Size(newWidth, newHeight)
                }
            }

            // The MraidView's rect stands for the WebView's inline position, since the WebView
            // fills it with MATCH_PARENT.
            defaultPosition = getScreenRect(this)
        }
    }

    /**
     * getLocationOnScreen gives the top-left corner in screen pixels. For example, a 1080x600 view
     * at (0, 300) yields Rect(0, 300, 1080, 900).
     */
    private fun getScreenRect(view: View): Rect {
        val width = view.width
        val height = view.height
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return Rect(location[0], location[1], location[0] + width, location[1] + height)
    }

    /**
     * Setup order: log level, placement, supported features, the DEFAULT state change, the ready
     * event, then screen size and position. Setting DEFAULT here also means later layout passes
     * reach the DEFAULT branch rather than calling postInit again.
     */
    private fun postInit() {
        DisplayUtil.runOnUiThread {
            state = DEFAULT

            DisplayUtil.evaluateJs(webView, "mraid.logLevel = mraid.LogLevelEnum." + "ERROR" + ";")
            DisplayUtil.evaluateJs(webView, "mraid.setPlacementType(\"${PlacementType.INLINE.value}\")")
            scriptExecutor.sendSupportedFeatures()
            scriptExecutor.sendStateChange()

            DisplayUtil.evaluateJs(webView, "mraid.fireReadyEvent()")
            DisplayUtil.evaluateJs(webView, "mraid.setScreenSize(${DisplayUtil.toDip(screenSize.width, context)}, ${DisplayUtil.toDip(screenSize.height, context)})")

            scriptExecutor.sendCurrentPosition()
            defaultPosition.apply {
                DisplayUtil.evaluateJs(webView, "mraid.setCurrentPosition(${DisplayUtil.toDip(left, context)}, " +
                        "${DisplayUtil.toDip(top, context)}, ${DisplayUtil.toDip(width(), context)}, ${DisplayUtil.toDip(height(), context)})")
            }
        }
    }

    /**
     * The zero defaults make the first LOADING layout always see a size change and store the real
     * display size.
     */
    private class Size(val width: Int = 0, val height: Int = 0)

}
