/*
 * Shows one MRAID ad in a section as a promotion label stacked above an MraidView whose size comes
 * from the feed item in dp and is then scaled to the available space. bind wires the view once.
 * Its native feature callbacks log a click, then open a browser handler, dialer, SMS composer or
 * video. Expanding and closing log metrics and add or remove a back-press listener, and the ad
 * script is loaded last. onMeasure computes the scale and stores the scaled size that onLayout
 * uses to centre the label and ad, so layout relies on a prior measure pass.
 */
package flipboard.gui.section.item

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.analytics.FirebaseAnalytics
import flipboard.activities.FlipboardActivity2
import flipboard.gui.LayoutHelperView
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.heightWithMargins
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.app.R
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.cache.MeteredPage
import flipboard.toolbox.DisplayUtil
import flipboard.util.FlipboardIntents
import flipboard.util.VisibilityHelper
import flipboard.util.activity

class MraidAdItem(context: Context) : LayoutHelperView(context), SectionItem, MeteredPage, VisibilityHelper.Listener {

    private val promotedTextView: TextView by bindView(R.id.mraid_ad_promotion)

    // Used as the top and bottom padding of the item.
    private val itemSpaceOverflow: Int by bindDimen(R.dimen.item_space_overflow)

    private val mraidView: MraidView by bindView(R.id.mraid_container)

    /**
     * Assigned only in bind; getItem, trackClick and onImpression read it, so they need a prior
     * bind with a non-null item.
     */
    private lateinit var contentItem: FeedItem
    private val visibilityHelper = VisibilityHelper(this)

    /**
     * Pixel size of the ad after scaling, written by onMeasure and read by onLayout to centre the
     * content.
     */
    private var scaledWidth = 0
    private var scaledHeight = 0

    var lightBackground = false
    /**
     * Becomes true only once an impression has been reported for an item with a flintAd, so an
     * item without one is retried on later onImpression calls.
     */
    private var impressionLogged = false
    /**
     * Set as the last step of bind; once true, further bind calls are ignored, so the view keeps
     * its first item and its callbacks.
     */
    private var contentBound = false

    /**
     * Invoked when the MRAID view has loaded.
     */
    var onMraidViewLoaded: (() -> Unit)? = null

    override fun getItem(): FeedItem = contentItem

    override fun getView(): MraidAdItem = this

    override fun isFlippable(index: Int): Boolean {
        return false
    }

    override val isVideoItem: Boolean
        get() = false

    init {
        inflate(context, R.layout.item_mraid_ad, this)
        setPadding(0, itemSpaceOverflow, 0, itemSpaceOverflow)
    }

    override fun bind(section: Section?, item: FeedItem?) {
        if (!contentBound && item != null) {
            contentItem = item
            if (lightBackground) {
                setBackgroundColor(ContextCompat.getColor(context, R.color.paper_white))
            }

            val promoText: CharSequence? = contentItem.reason?.text
                    ?: resources.getString(R.string.sponsored_title)
            promotedTextView.text = promoText

            // The ad's size is given in dp and converted to pixels on the MraidView's layout
            // params; without a size the layout's own values stay, and onMeasure reads whichever
            // is set.
            contentItem.size?.let { size ->
                mraidView.layoutParams.run {
                    width = DisplayUtil.dpToPx(size.width.toFloat(), activity as Context)
                    height = DisplayUtil.dpToPx(size.height.toFloat(), activity as Context)
                }
            }

            // Set supported features and attach listeners.

            mraidView.supportedFeatures = listOf(
                    MraidView.MraidFeature.TEL,
                    MraidView.MraidFeature.SMS
            )

            mraidView.mraidNativeFeatureOpenBrowser = { url ->
                trackClick(this)
                AdManager.handleAdClick(activity, section, contentItem.flintAd, url)
            }

            mraidView.mraidNativeFeatureCallTel = { url ->
                trackClick(this)
                activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
            }

            mraidView.mraidNativeFeatureSendSms = { url ->
                trackClick(this)
                activity.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(url)))
            }

            // Builds a throwaway video FeedItem whose id and source URL are both the URL from the
            // ad, stamped with the current time, and opens it like any feed item.
            mraidView.mraidNativeFeaturePlayVideo = { url ->
                trackClick(this)
                val videoItem = FeedItem().apply {
                    id = url
                    sourceURL = url
                    type = "video"
                    dateCreated = System.currentTimeMillis()
                }
                FlipboardIntents.openFeedItem(activity as Activity, videoItem, "layout")
            }

            // Closes the expanded MRAID view on back press; registered while the view is expanded.
            val backPressedListener = object : FlipboardActivity2.BackPressedListener {
                override fun onBackPressed(): Boolean {
                    mraidView.jsBridge.close()
                    return true
                }
            }

            // Copied only here, so onMraidViewLoaded must be set before the first bind to take
            // effect.
            onMraidViewLoaded?.let { mraidView.mraidViewLoaded = it }

            // Logs the tap-to-expand metric, passing null when the item has no metric values, then
            // lets back press collapse the ad.
            mraidView.mraidViewExpanded = {
                contentItem.metricValues.let {
                    AdManager.logImpression(it?.tap_to_expand, contentItem.flintAd, true, false)
                }
                activity.registerOnBackPressedListener(backPressedListener)
            }

            // Mirrors the expand handler with the collapse metric and drops the back-press
            // listener so back navigation behaves normally again.
            mraidView.mraidViewClosed = {
                contentItem.metricValues.let {
                    AdManager.logImpression(it?.collapse, contentItem.flintAd, true, false)
                }
                activity.unregisterOnBackPressedListener(backPressedListener)
            }

            mraidView.setData(contentItem.script ?: "")

            contentBound = true
        }
    }

    override fun setActionClickListener(index: Int, listener: OnClickListener?) {

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wSize = MeasureSpec.getSize(widthMeasureSpec)
        val hSize = MeasureSpec.getSize(heightMeasureSpec)
        val wAvail = wSize - paddingLeft - paddingRight
        val hAvail = hSize - paddingTop - paddingBottom

        val w = mraidView.layoutParams.width
        val h = mraidView.layoutParams.height

        measureChildView(promotedTextView, widthMeasureSpec, heightMeasureSpec)
        val hAvailMinusText = hAvail - promotedTextView.heightWithMargins

        // Scale to fill the width, unless that would overflow the height left under the label.
        // Landscape ads fit by width when there is room; otherwise the tighter of height and width decides. E.g. 320x50 in
        // 1080 wide gives 3.375, capped to 1.1.
        val wScale = wAvail.toFloat() / w
        val hScale = hAvailMinusText.toFloat().let {
            // E.g. a 300x250 ad with wScale 3.6 and 600 px left under the label: 600 is not above
            // 3.6*250=900, so min(3.6, 600/250=2.4) gives 2.4, which the next line caps to 1.1.
            if (w > h && it > wScale * h) wScale else Math.min(wScale, it / h)
        }
        val scale = Math.min(hScale, 1.1f)

        // When the scaled ad is narrower than the full width, the label's left margin is cleared
        // so the label starts at the same left offset as the ad.
        if (w * scale < wSize) {
            (promotedTextView.layoutParams as ViewGroup.MarginLayoutParams).leftMargin = 0
        }

        scaledWidth = (w * scale).toInt()
        scaledHeight = (h * scale).toInt()
        // Scaling happens around the view's centre pivot, so shifting by half the size difference
        // puts the scaled ad's top-left at its layout position; e.g. w 320 and scale 1.1 give
        // scaledWidth 352 and translationX 16.
        mraidView.scaleX = scale
        mraidView.scaleY = scale
        mraidView.translationX = (scaledWidth - w) / 2.0f
        mraidView.translationY = (scaledHeight - h) / 2.0f
        // The ad is measured at its unscaled size so its content lays out natively and is only
        // enlarged or shrunk visually.
        mraidView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                          MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
        setMeasuredDimension(wSize, hSize)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val contentLeft = paddingLeft
        val contentTop = paddingTop
        val contentBottom = bottom - top - paddingBottom
        val contentRight = right - left - paddingRight

        // Center the scaled content horizontally and vertically
        val l = (contentRight - contentLeft - scaledWidth) / 2

        // Starts the block so that the label plus the scaled ad are vertically centred in the
        // padded area, then advances t by what layoutChild returns for the label before placing
        // the ad beneath it.
        var t = contentTop + (contentBottom - contentTop - scaledHeight - promotedTextView.heightWithMargins) / 2
        t += layoutChild(promotedTextView, t, l, contentRight, Gravity.START)
        layoutChild(mraidView, t, l, contentRight, Gravity.START)
    }

    override fun setActive(active: Boolean): Boolean {
        visibilityHelper.isActive = active
        return active
    }

    /**
     * Reports the impression value and tracking URLs to AdManager and logs a see_ad analytics
     * event tagged with the ad type.
     */
    override fun onImpression() {
        if (!impressionLogged) {
            contentItem.flintAd?.let { ad ->
                AdManager.reportAdEvent(ad.impressionValue, AdManager.AdEventType.IMPRESSION,
                                        ad.impression_tracking_urls)
                FlipboardManager.instance.analytics.logEvent(
                        "see_ad",
                        Bundle().apply { putString(FirebaseAnalytics.Param.CONTENT_TYPE, ad.ad_type) })
                impressionLogged = true
            }
        }
    }

    override fun onPlaybackProgress(position: Long) {

    }

    companion object {

        /**
         * Reports the bound item's click value, click tracking URLs and flintAd to AdManager;
         * every native feature callback set in bind calls it before acting.
         */
        private fun trackClick(item: MraidAdItem) {
            AdManager.logAdClick(item.contentItem.clickValue,
                                 item.contentItem.clickTrackingUrls,
                                 item.contentItem.flintAd, false)
        }
    }
}
