/*
 * Renders one feed item as a cover card and picks between an image-on-top layout and a full-bleed
 * layout on every measure pass, based on whether the given width is more than half the screen
 * width. bind() fills in the title, excerpt and attribution, shows either an inline autoplay video
 * or a static image, and wires the video indicator to log ad metrics and open the item.
 * onMeasure() calls setLayout() before it measures any child, so colors, margins, title size and
 * the overflow and excerpt visibility are reapplied each pass. onLayout() then places the media at
 * the top and the attribution at the bottom. getItem() needs bind() to have run first, because
 * feedItem is lateinit.
 */
package flipboard.gui.section.item

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.LayoutHelperView
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.AttributionSmall
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.app.R
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.DisplayUtil
import flipboard.util.AutoplayVideoUtil
import flipboard.util.FlipboardIntents
import flipboard.util.SocialActions
import flipboard.util.VideoPlayer
import flipboard.util.getActivity

class PostCoverView(context: Context) : LayoutHelperView(context), SectionItem {
    private val titleView: FLStaticTextView by bindView(R.id.item_post_cover_title)
    private val excerptView: FLStaticTextView by bindView(R.id.item_post_cover_excerpt)
    private val imageView: FLMediaViewGroup by bindView(R.id.item_post_cover_image)
    private val videoView: FLFlippableVideoView by bindView(R.id.item_post_cover_video)
    private val videoIconView: ImageView by bindView(R.id.item_post_cover_video_indicator)
    private val smallAttributionView: AttributionSmall by bindView(R.id.item_post_cover_attribution_small)
    val overflowIconView: ImageView by bindView(R.id.item_post_cover_options_icon)
    private val margin: Int by bindDimen(R.dimen.item_space)

    /**
     * Reads true only when the stored flag is set and the global autoplay setting is on, so
     * turning autoplay off app-wide overrides a true assignment. bind() reads it, so it must be
     * set before bind() to have any effect.
     */
    var allowAutoPlay = false
        get() = field && AutoplayVideoUtil.isAutoplayEnabled()
    private lateinit var feedItem: FeedItem
    private var cropImages = false
    /**
     * The layout chosen by the latest setLayout() call. onMeasure() and onLayout() both branch on
     * it, so layout always follows the most recent measure pass.
     */
    private var layout = CoverLayout.IMAGE_TOP

    init {
        View.inflate(context, R.layout.item_post_cover_phone, this)
    }

    enum class CoverLayout {
        IMAGE_TOP,
        FULL_BLEED
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun getView(): PostCoverView {
        return this
    }

    /**
     * Resolves to the video view whenever it is visible, and otherwise to the image view, even
     * when that is gone too. Margins, measuring and layout all act on this single view, so the
     * visibility chosen in bind() decides which media view gets space.
     */
    private val imageOrVideoView: View
        get() = if (videoView.visibility == View.VISIBLE) videoView else imageView

    /**
     * Applies every visual property that differs between the two layouts, so it can switch the
     * card in either direction without leftovers from the previous one. Image-top insets the media
     * by margin on the left, top and right but not the bottom; full-bleed removes all media
     * margins.
     */
    private fun setLayout(layout: CoverLayout) {
        this.layout = layout
        val fullBleed = layout == CoverLayout.FULL_BLEED
        if (smallAttributionView.visibility != View.GONE) {
            // This relies on bind() having already settled the attribution's visibility.
            smallAttributionView.setInverted(fullBleed)
        }
        val params = imageOrVideoView.layoutParams as MarginLayoutParams
        if (fullBleed) {
            if (imageOrVideoView.visibility == View.GONE) {
                // Apply fallback background color for when the cover view has no image assigned.
                setBackgroundColor(ContextCompat.getColor(context, R.color.brand_red_dark))
            } else {
                setBackgroundColor(ContextCompat.getColor(context, R.color.background_light))
                // Both media views get a darkening foreground because either one may be the
                // visible media, depending on bind().
                imageView.setMediaViewGroupForeground(ResourcesCompat.getDrawable(resources, R.color.image_foreground_darkening, null))
                videoView.foreground = ResourcesCompat.getDrawable(resources, R.color.image_foreground_darkening_medium, null)
            }
            params.setMargins(0, 0, 0, 0)
        } else {
            setBackgroundColor(ContextCompat.getColor(context, R.color.background_light))
            params.setMargins(margin, margin, margin, 0)
        }
        overflowIconView.visibility = if (fullBleed) View.VISIBLE else View.GONE
        titleView.setTextColor(if (fullBleed) ContextCompat.getColor(context, R.color.white) else ContextCompat.getColor(context, R.color.black))
        titleView.typeface = if (fullBleed) FlipboardManager.instance.boldSerifTypeface else FlipboardManager.instance.boldTypeface
        val titleSize = if (fullBleed) resources.getDimensionPixelSize(R.dimen.section_post_title_small_phone) else resources.getDimensionPixelSize(R.dimen.section_post_cover_title_narrow)
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize.toFloat())
        // In image-top this only sets a default; onMeasure() hides the excerpt again whenever
        // media is visible.
        excerptView.visibility = if (fullBleed) View.GONE else View.VISIBLE
    }

    override fun bind(section: Section?, item: FeedItem?) {
        // When either argument is null nothing is bound, and the views keep whatever the previous
        // bind left in them.
        if (section == null || item == null) return
        feedItem = item
        // Visibility is decided after bind(), so it reflects the current item.
        smallAttributionView.bind(section, item)
        smallAttributionView.visibility = if (smallAttributionView.hasAttribution()) View.VISIBLE else View.GONE
        smallAttributionView.setOnClickListener { SocialActions.openComments(item, section, getActivity(), "layout_button", false) }
        val strippedTitle = item.strippedTitle
        if (strippedTitle != null && !strippedTitle.isBlank()) {
            titleView.setText(strippedTitle)
            titleView.visibility = View.VISIBLE
        } else {
            titleView.visibility = View.GONE
        }
        val strippedExcerptText = item.strippedExcerptText
        if (strippedExcerptText != null && !strippedExcerptText.isBlank()) {
            excerptView.setText(strippedExcerptText, item.language)
            excerptView.visibility = View.VISIBLE
        } else {
            excerptView.visibility = View.GONE
        }
        val inlineH264VideoItem = item.inlineH264VideoItem
        // The video path is taken only when the item has an inline H.264 video and autoplay is
        // allowed. Hiding the image view makes imageOrVideoView resolve to the video view.
        if (inlineH264VideoItem != null && allowAutoPlay) {
            imageView.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            // Prefers the short clip URL and falls back to the full H.264 URL.
            videoView.setVideoUrl(inlineH264VideoItem.videoClipURL ?: inlineH264VideoItem.h264URL)
            // The size comes from the video metadata only when both dimensions are nonzero.
            // Otherwise it comes from the image's original size, and with no image no size is set
            // at all.
            if (inlineH264VideoItem.width != 0 && inlineH264VideoItem.height != 0) {
                videoView.setVideoSize(inlineH264VideoItem.width, inlineH264VideoItem.height)
            } else {
                val availableImage = item.availableImage
                if (availableImage != null) {
                    videoView.setVideoSize(availableImage.original_width, availableImage.original_height)
                }
            }
            videoView.setAutoPlay(allowAutoPlay)
        } else {
            videoView.visibility = View.GONE
            val availableImage = item.availableImage
            if (availableImage != null) {
                imageView.visibility = View.VISIBLE
                // When cropping, up to 4 croppable images are requested; with none, the available
                // image is shown.
                val croppableImages = if (cropImages) item.getCroppableImages(4).ifEmpty { listOf(availableImage) } else listOf(availableImage)
                // Taps on the image group are forwarded to this view's own click and long-click
                // handlers.
                imageView.setImages(croppableImages, clickListener, longClickListener)
            } else {
                imageView.visibility = View.GONE
            }
        }

        val inlineH264OrYoutubeVideoItem = item.inlineH264OrYoutubeVideoItem
        // The indicator appears for H.264 or YouTube video whether or not autoplay is on, so it
        // also shows over a static image.
        if (inlineH264OrYoutubeVideoItem != null) {
            videoIconView.visibility = View.VISIBLE
            videoIconView.setOnClickListener {
                // An impression is logged only when the item carries ad metric values that include
                // a tap-to-expand entry.
                item.adMetricValues?.let(
                        fun(adMetricValues: AdMetricValues) {
                            val tapToExpand = adMetricValues.tap_to_expand
                            if (tapToExpand != null) {
                                AdManager.logImpression(tapToExpand, item.flintAd, true, false)
                            }
                        }
                )

                // An ad click is logged only when the item has a click value.
                item.clickValue?.let {
                    AdManager.logAdClick(it, item.clickTrackingUrls, item.flintAd, false)
                }
                FlipboardIntents.openItem(getActivity(), item, section, "layout_video_indicator")

                // Let the click animate briefly before playing the video
                FlipboardManager.instance.postDelayed(500) {
                    if (item.flintAd != null) {
                        val availableImage = item.availableImage
                        // Portrait means the image is taller than it is wide. For example,
                        // 720x1280 gives an aspect ratio of 0.5625, which is below 1.
                        val portraitVideo = availableImage != null && availableImage.aspectRatio() < 1f
                        VideoPlayer.play(getActivity(), inlineH264VideoItem?.h264URL, item.metricValues, portraitVideo, section)
                    } else {
                        // Non-ad items go through a different overload that takes the section's
                        // remote id and the video item itself, which may be a YouTube video.
                        VideoPlayer.play(getActivity(), section.tocSection.remoteid, inlineH264OrYoutubeVideoItem, item.getArticleUrl(), "layout_video_indicator", false)
                    }
                }
            }
        } else {
            videoIconView.visibility = View.GONE
            // Clearing the listener stops a reused view from keeping a handler for the previous
            // item.
            videoIconView.setOnClickListener(null)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
        // Example: on a screen 1080 px wide, a width of 600 is more than 540 and gives full-bleed,
        // while a width of 540 gives image-top.
        setLayout(if (MeasureSpec.getSize(widthMeasureSpec) > DisplayUtil.getScreenWidth() / 2) CoverLayout.FULL_BLEED else CoverLayout.IMAGE_TOP)
        // The icon and attribution are measured first. hideVideoIconIfOversized() needs the icon's
        // size, and every title measurement reserves the attribution's height.
        measureView(videoIconView, widthMeasureSpec, heightMeasureSpec)

        measureView(smallAttributionView, widthMeasureSpec, heightMeasureSpec)

        val discreteAttributionHeight = getHeightWithMargins(smallAttributionView)
        when (layout) {
            PostCoverView.CoverLayout.FULL_BLEED -> {
                measureView(overflowIconView, widthMeasureSpec, heightMeasureSpec)
                // The media is measured with no height used, so it can fill the card. The title
                // reserves the attribution's height because it is placed just above the
                // attribution, over the media.
                measureChildWithMargins(imageOrVideoView, widthMeasureSpec, 0, heightMeasureSpec, 0)
                hideVideoIconIfOversized()
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, discreteAttributionHeight)
            }
            PostCoverView.CoverLayout.IMAGE_TOP -> {
                if (imageOrVideoView.visibility == View.VISIBLE) {
                    // The title is capped at two lines and measured before the media, which then
                    // gets whatever is left. Example: height 800, attribution 60, title 120 leaves
                    // at most 620 for the media, minus its margins.
                    titleView.maxLines = 2
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, discreteAttributionHeight)
                    var heightUsedAboveImage = discreteAttributionHeight
                    heightUsedAboveImage += getHeightWithMargins(titleView)
                    measureChildWithMargins(imageOrVideoView, widthMeasureSpec, 0, heightMeasureSpec, heightUsedAboveImage)
                    hideVideoIconIfOversized()
                    // With media present, the excerpt is hidden here regardless of what
                    // setLayout() and bind() chose.
                    excerptView.visibility = View.GONE
                } else {
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, discreteAttributionHeight)
                    var heightUsed = discreteAttributionHeight
                    heightUsed += getHeightWithMargins(titleView)
                    // Without media, the excerpt is shown and gets the height left after the
                    // attribution and title.
                    excerptView.visibility = View.VISIBLE
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, heightUsed)
                }
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val leftEdge = paddingLeft
        var rightEdge = r - l
        var topEdge = paddingTop
        var bottomEdge = b - t

        // Stack children from the top down
        topEdge += layoutChild(imageOrVideoView, topEdge, leftEdge, rightEdge, Gravity.LEFT)
        // The video indicator is given exactly the media's rectangle.
        LayoutHelperView.setBounds(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)

        // The attribution is anchored to the bottom, and bottomEdge shrinks by its height so the
        // full-bleed title sits directly above it.
        bottomEdge -= LayoutHelperView.layoutChildFromBottom(smallAttributionView, bottomEdge, leftEdge, rightEdge, Gravity.LEFT)
        when (layout) {
            PostCoverView.CoverLayout.FULL_BLEED -> {
                // The overflow icon goes to the top-right corner, and only in full-bleed, where it
                // is visible.
                LayoutHelperView.layoutChildFromRight(overflowIconView, rightEdge, paddingTop, b - t, Gravity.TOP)
                LayoutHelperView.layoutChildFromBottom(titleView, bottomEdge, leftEdge, rightEdge, Gravity.LEFT)
            }
            PostCoverView.CoverLayout.IMAGE_TOP -> {
                // In image-top, the title sits directly under the media and the excerpt directly
                // under the title.
                layoutChild(titleView, topEdge, leftEdge, rightEdge, Gravity.LEFT)
                layoutChild(excerptView, titleView.bottom, leftEdge, rightEdge, Gravity.LEFT)
            }
        }
    }

    private val clickListener = OnClickListener { performClick() }

    private val longClickListener = OnLongClickListener { performLongClick() }

    /**
     * Action clicks are ignored by this card.
     */
    override fun setActionClickListener(clickPosition: Int, clickListener: OnClickListener) {
    }

    override fun isFlippable(clickPosition: Int): Boolean {
        return false
    }

    override fun isSwipeEnabled(): Boolean {
        return false
    }

    /**
     * Hides the indicator when it would be wider or taller than 80% of the measured media.
     * Example: with media 300x200, an icon 170 tall is more than 160 and is hidden. It must run
     * after the media is measured, and the icon stays hidden until a later bind() shows it again.
     */
    private fun hideVideoIconIfOversized() {
        if (videoIconView.visibility != View.GONE) {
            val mediaWidth = imageOrVideoView.measuredWidth
            val mediaHeight = imageOrVideoView.measuredHeight
            val widthOverlay = videoIconView.measuredWidth
            val heightOverlay = videoIconView.measuredHeight
            if (widthOverlay > mediaWidth * 0.8f || heightOverlay > mediaHeight * 0.8f) {
                videoIconView.visibility = View.GONE
            }
        }
    }

    private fun getComponentView(): View? {
        return null
    }
}
