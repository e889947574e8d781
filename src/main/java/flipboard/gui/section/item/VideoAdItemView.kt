/*
 * Shows a promoted video ad inside a section feed, in one of two modes: a VAST ad (hasVast, when
 * the item carries a VAST response) or a plain promoted video with title, description and call to
 * action. bind() must run before the first measure, because onMeasure reads feedItem, videoInfo
 * and hasVast to pick the media file and decide vertical mode. It also sets videoUrl and wires the
 * click handlers whenever the size changes. onLayout positions the children for the chosen mode.
 * Video state events from onFinishInflate drive the controls, pending seeks and the fallback
 * image, while ImpressionHelper callbacks fire trackers, count loops and log metrics.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.analytics.FirebaseAnalytics
import flipboard.activities.FlipboardActivity2
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.LayoutHelperView
import flipboard.gui.bindView
import flipboard.gui.board.fireFullscreenTrackers
import flipboard.gui.item.FlipmagDetailView
import flipboard.io.NetworkAvailable
import flipboard.io.NetworkState
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.app.R
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ColorUtils
import flipboard.toolbox.cache.MeteredPage
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.setTextOrHide
import flipboard.util.CrashReports
import flipboard.util.ImageLoader
import flipboard.util.ImpressionHelper
import flipboard.util.VideoPlayer
import flipboard.util.bindToView
import flipboard.util.getActivity
import flipboard.video.getClickThrough
import flipboard.video.getClickTracking
import flipboard.video.getTrackingEvents
import flipboard.video.selectWidestMediaFile
import java.util.concurrent.atomic.AtomicInteger
import flipboard.gui.board.fireQuartileTrackers

/**
 * Item views are placed and activated through the SectionItem, CurrentPageAware and
 * ImpressionHelper.Listener callbacks.
 */
class VideoAdItemView : LayoutHelperView, FlipmagDetailView.CurrentPageAware, SectionItem, MeteredPage, ImpressionHelper.Listener {
    private val promotedLabel by bindView<FLTextView>(R.id.promoted_label)
    private val videoFrame by bindView<FrameLayout>(R.id.promoted_video_frame)
    private val videoText by bindView<LinearLayout>(R.id.promoted_video_text)
    private val playButton by bindView<ImageView>(R.id.promoted_video_play_button)
    private val videoView by bindView<FLFlippableVideoView>(R.id.promoted_video_video_view)
    private val progressBar by bindView<ProgressBar>(R.id.promoted_video_progress_bar)
    private val fallbackImage by bindView<FLMediaView>(R.id.promoted_video_fallback_image)
    val title by bindView<FLTextView>(R.id.promoted_video_title)
    val description by bindView<FLTextView>(R.id.promoted_video_description)
    private val callToActionView by bindView<FLTextView>(R.id.promoted_video_call_to_action)
    private val vastCallToActionButton by bindView<TextView>(R.id.vast_call_to_action)
    private val vastLabel by bindView<TextView>(R.id.vast_video_label)
    private val captionTextView by bindView<TextView>(R.id.vast_video_caption)
    private val vastFooterLayout by bindView<View>(R.id.vast_video_footer)
    /**
     * Calls onImpression and onPlaybackProgress back on this view, and receives the active state
     * from setActive.
     */
    private val impressionHelper = ImpressionHelper(this)
    /**
     * Fired-tracker flags shared by fireQuartileTrackers and the fullscreen VAST player. The array
     * is replaced by the one the player returns, so trackers already fired there are not fired
     * again inline.
     */
    private var firedImpressions = BooleanArray(5) { false }
    /**
     * Counts seenAds events for this item's ad between onImpression and onPlaybackProgress. It is
     * reset to 0 on each impression.
     */
    private val loopCount = AtomicInteger(0)

    private var isCurrentPage = true

    /**
     * A position in milliseconds to seek to when the video is next Prepared. The value -1 means no
     * seek is pending.
     */
    private var seekPosition: Int = -1
    /**
     * The seenAds subscription opened in onImpression. It is closed and cleared in
     * onPlaybackProgress.
     */
    private var subscription: rx.Subscription? = null

    private var impressionFired = false

    /**
     * The play state last applied by setActive, so repeated calls with the same value do not call
     * play or pause again.
     */
    private var playingState = false

    var feedItem: FeedItem? = null
    var section: Section? = null
    private var videoInfo: Ad.VideoInfo? = null
    private var hasVast = false

    /**
     * Uses the light blended colors instead of the ad's own colors while the video is not vertical.
     */
    var blend = false
        set(blend) {
            // The theme depends on vertical too, which onMeasure computes, so a later measure can
            // change which colours are correct.
            field = blend
            applyTheme()
        }

    private var vertical: Boolean = false
    private var videoUrl: String? = null

    override fun getItem(): FeedItem? {
        return feedItem
    }

    override fun getView(): VideoAdItemView {
        return this
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // videoUrl is only assigned in onMeasure, so an attach before the first measure opens no
        // subscription. After that, every network-available event restarts playback.
        if (videoUrl != null) {
            val networkEvents = FlipboardManager.instance.networkManager2.networkStateSubject.events().filter(NetworkAvailableFilter)
            networkEvents.bindToView(this).subscribe(rx.functions.Action1<Any> { videoView.play() })
        }
    }

    @SuppressLint("DrawAllocation")
    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var videoHeight: Int
        var width: Int
        val measuredWidth = MeasureSpec.getSize(widthMeasureSpec)
        val measuredHeight = MeasureSpec.getSize(heightMeasureSpec)

        // Media selection and listener wiring run only when the size differs from the last
        // measured size. On a first measure the stored size is 0, so they run for any nonzero
        // spec.
        if (measuredWidth != this.measuredWidth || measuredHeight != this.measuredHeight) {
            val mediaFiles = feedItem?.VAST?.ad?.creatives?.firstOrNull()?.Linear?.MediaFiles
            val mediaToDisplay = mediaFiles.selectWidestMediaFile()
            // Vertical mode means the view and video aspect ratios (height/width) differ by less
            // than 0.2, and it is never used while blending. For example, a 1080x1920 view and a
            // 720x1280 video both give 1.78, a difference of 0, so the view is vertical. A
            // 1280x720 video gives 0.56, a difference of 1.22, so it is not.
            vertical = if (mediaToDisplay != null) {
                !blend && Math.abs(measuredHeight / measuredWidth.toFloat() - mediaToDisplay.height / mediaToDisplay.width.toFloat()) < 0.2f
            } else {
                // Fall back to the video info for determining the aspect ratio.
                videoInfo?.vertical ?: false
            }

            // The VAST media file wins. The poster image's video URL is used only when no VAST
            // media file is found.
            videoUrl = mediaToDisplay?.uri ?: feedItem?.posterImage?.videoURL

            // VAST videos crop to fit only when vertical, and plain videos only when not vertical.
            videoView.setCropToFit(if (hasVast) vertical else !vertical)
            if (vertical) {
                videoView.foreground = ContextCompat.getDrawable(context, R.color.image_foreground_darkening_mild)
            }
            if (videoUrl != null) {
                videoView.setVideoUrl(videoUrl)
            } else {
                CrashReports.reportWithInfo(IllegalStateException("Promoted video null while showing"), null)
                showFallbackImage()
            }

            if (hasVast && videoUrl != null) {
                setOnClickListener {
                    if (FlipboardManager.instance.networkManager2.isConnected()) {
                        val duration = videoView.duration
                        // 0.5 second to the end
                        val nearEnd = duration - videoView.currentPosition < 500
                        // Resumes from the current position unless the duration is unknown or the
                        // video is within 0.5 s of its end. For example, at 29700 of 30000 ms, 300
                        // < 500, so -1 is passed and no resume position is given.
                        seekPosition = if (duration > 0 && !nearEnd) videoView.currentPosition else -1
                        val listener = object : FlipboardActivity2.ActivityResultListener {
                            override fun onActivityResult(resultCode: Int, intent: Intent?) {
                                // The fullscreen player hands back its fired-tracker flags and its
                                // stop position, so inline playback continues from there.
                                intent?.let {
                                    firedImpressions = intent.extras.getBooleanArray("video_fired_imp")
                                    seekPosition = intent.extras.getInt("vast_seek_to")
                                }
                            }
                        }
                        VideoPlayer.openVastVideo(getActivity(), listener, this, feedItem, videoUrl, videoInfo?.metric_values, vertical, seekPosition, firedImpressions, section)
                        fireFullscreenTrackers(feedItem?.adMetricValues, feedItem?.flintAd, feedItem?.VAST.getTrackingEvents())
                    } else {
                        Toast.makeText(context, R.string.network_not_available, Toast.LENGTH_SHORT).show()
                    }
                }
                videoView.setDurationCallback(object : FLFlippableVideoView.DurationCallback {
                    override fun onProgress(percent: Int) {
                        // Quartile trackers share firedImpressions, so each quartile fires at most
                        // once across inline and fullscreen playback.
                        fireQuartileTrackers(percent, videoInfo?.metric_values, feedItem?.VAST.getTrackingEvents(), firedImpressions, false, false)

                        // VAST videos do not loop, so the play button is shown again once playback
                        // reaches 100%.
                        if (percent == 100) {
                            FlipboardManager.instance.post {
                                playButton.visibility = VISIBLE
                            }
                        }
                    }
                })
                playButton.setOnClickListener {
                    playButton.visibility = GONE
                    videoView.play()
                }
            } else {
                // Plain promoted videos open the video player from the frame, while taps elsewhere
                // on the item or on the text go to the ad's landing page.
                if (videoUrl != null) {
                    videoFrame.setOnClickListener {
                        videoInfo?.let {
                            VideoPlayer.openVideo(context, it, section)
                        }
                        fireFullscreenTrackers(feedItem?.adMetricValues, feedItem?.flintAd, null)
                    }
                }
                val listener = View.OnClickListener {
                    AdManager.logAdClick(feedItem?.clickValue, feedItem?.clickTrackingUrls, feedItem?.flintAd, false)
                    AdManager.handleAdClick(getActivity(), section, feedItem?.flintAd, feedItem?.sourceURL)
                }
                setOnClickListener(listener)
                videoText.setOnClickListener(listener)
            }

            // These colours are set only on a size change, while applyTheme also runs on bind and
            // when blend changes.
            if (blend && !vertical) {
                vastCallToActionButton.setTextColor(ContextCompat.getColor(context, R.color.gray_medium))
                vastCallToActionButton.setBackgroundResource(R.drawable.button_grey_background_with_outline)
                vastLabel.setTextColor(ContextCompat.getColor(context, R.color.gray_medium))
                captionTextView.setTextColor(ContextCompat.getColor(context, R.color.text_black))
            }
        }
        // The label and footer are measured first because their heights are taken away from the
        // video area.
        measureChildView(promotedLabel, widthMeasureSpec, heightMeasureSpec)
        measureChildView(vastFooterLayout, widthMeasureSpec, heightMeasureSpec)
        var videoAreaHeight = measuredHeight - vastFooterLayout.measuredHeight

        if (hasVast) {
            // The VAST title label is kept only if the area left after it, scaled by 1.6, still
            // exceeds the full height. For example, with height 1000, footer 200 and label 50:
            // (800 - 50) * 1.6 = 1200 > 1000, so the label is shown. With a footer of 400: 550 *
            // 1.6 = 880, so it is hidden.
            val showLabel = (videoAreaHeight - promotedLabel.measuredHeight) * 1.6 > measuredHeight && feedItem?.title != null
            if (!showLabel) {
                promotedLabel.visibility = GONE
            } else {
                promotedLabel.text = feedItem?.title
            }
        }

        if (promotedLabel.visibility != GONE) {
            videoAreaHeight -= promotedLabel.measuredHeight
        }

        // By default the video gets 80% of the area. Vertical mode fills the whole view and blend
        // mode fills the whole area.
        videoHeight = (videoAreaHeight * 0.8).toInt()
        val useSmallText: Boolean
        if (vertical) {
            useSmallText = false
            width = measuredWidth
            videoHeight = measuredHeight
        } else if (blend) {
            useSmallText = false
            width = measuredWidth
            videoHeight = videoAreaHeight
        } else {
            // The square case is sized by the smaller of the width and 80% of the area. For
            // example, with width 1000 and area 1000, the video is 800x800 with small text. With
            // width 600, it is 600x600 with normal text.
            useSmallText = measuredWidth > videoHeight
            if (!useSmallText) {
                videoHeight = measuredWidth
            }
            width = videoHeight
        }

        applyTextSizes(useSmallText, widthMeasureSpec, videoAreaHeight)
        var videoFrameWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
        var videoFrameHeightMeasureSpec: Int
        // If text, video and label together fill or exceed the height, the text is re-measured at
        // the small sizes and the frame takes the height that is left instead.
        if (!vertical && measuredHeight <= videoText.measuredHeight + videoHeight + promotedLabel.measuredHeight) {
            applyTextSizes(true, widthMeasureSpec, videoAreaHeight)
            videoFrameHeightMeasureSpec = MeasureSpec.makeMeasureSpec(videoAreaHeight - videoText.measuredHeight - vastFooterLayout.measuredHeight, MeasureSpec.EXACTLY)
        } else {
            videoFrameHeightMeasureSpec = MeasureSpec.makeMeasureSpec(videoHeight, MeasureSpec.EXACTLY)
        }
        measureChildView(videoFrame, videoFrameWidthMeasureSpec, videoFrameHeightMeasureSpec)
        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    /**
     * Only plain promoted videos are affected. VAST items keep their text sizes, and videoText is
     * not measured for them. The sizes are pixel values from getDimensionPixelSize.
     */
    private fun applyTextSizes(useSmallSizes: Boolean, widthMeasureSpec: Int, videoAreaHeight: Int) {
        if (!hasVast) {
            val titleTextSize: Int
            val descriptionTextSize: Int
            val horizontalPadding: Int
            val verticalPadding: Int

            val res = resources

            if (useSmallSizes) {
                titleTextSize = res.getDimensionPixelSize(R.dimen.video_title_text_small)
                descriptionTextSize = res.getDimensionPixelSize(R.dimen.video_description_title_small)
                horizontalPadding = res.getDimensionPixelSize(R.dimen.video_horizontal_padding_small)
                verticalPadding = res.getDimensionPixelSize(R.dimen.video_vertical_padding_small)
            } else {
                titleTextSize = res.getDimensionPixelSize(R.dimen.video_title_text_normal)
                descriptionTextSize = res.getDimensionPixelSize(R.dimen.video_description_title_normal)
                horizontalPadding = res.getDimensionPixelSize(R.dimen.video_horizontal_padding_normal)
                verticalPadding = res.getDimensionPixelSize(R.dimen.video_vertical_padding_normal)

            }

            title.applyTextSize(0, titleTextSize)
            description.applyTextSize(0, descriptionTextSize)
            callToActionView.applyTextSize(0, descriptionTextSize)
            videoText.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
            // An UNSPECIFIED height lets videoText report its natural height, which onMeasure then
            // compares against the space available.
            measureChildView(videoText, widthMeasureSpec, MeasureSpec.makeMeasureSpec(videoAreaHeight, MeasureSpec.UNSPECIFIED))
        }
    }

    public override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val left = paddingLeft
        val right = width - paddingRight
        val height = b - t
        val itemSpace: Int
        // Each layoutChild result is added to top where children are stacked, so the next child
        // starts below the previous one.
        if (hasVast) {
            if (vertical) {
                layoutChildFromBottom(vastFooterLayout, height - paddingBottom, left, right, Gravity.CENTER_VERTICAL)
                layoutChild(videoFrame, 0, 0, width, Gravity.CENTER)
            } else if (!blend) {
                // Centres the video and footer as one block. The footer is then moved up by half
                // the gap between the view's measured height and its scaled video height. For
                // example, with measured 800 and scaled 600, the margin is 100, so the footer
                // starts at top + 700, directly under the visible picture.
                var top = (height - (videoView.measuredHeight + vastFooterLayout.measuredHeight)) / 2
                layoutChild(videoFrame, top, 0, width, Gravity.CENTER)
                val vastVideoMargin = (videoView.measuredHeight - videoView.scaledHeight) / 2
                top += videoView.measuredHeight - vastVideoMargin
                layoutChild(vastFooterLayout, top, 0, width, Gravity.CENTER)
            } else {
                // In blend mode the padding is reset during every layout, and the label, frame and
                // footer are stacked and centred by splitting the leftover height in half above
                // them.
                itemSpace = resources.getDimensionPixelSize(R.dimen.item_space)
                val itemSpaceMore = resources.getDimensionPixelSize(R.dimen.item_space_more)
                setPadding(itemSpace, itemSpaceMore, itemSpace, itemSpaceMore)
                vastFooterLayout.setPadding(0, itemSpace, 0, 0)
                var heightLeftOver = height - (videoFrame.measuredHeight + vastFooterLayout.measuredHeight)
                if (promotedLabel.visibility != View.GONE) {
                    heightLeftOver -= promotedLabel.measuredHeight
                }
                val topPadding = heightLeftOver / 2
                var top = topPadding
                top += layoutChild(promotedLabel, top, 0, width, Gravity.CENTER_VERTICAL)
                top += layoutChild(videoFrame, top, 0, width, Gravity.CENTER)
                top += layoutChild(vastFooterLayout, top, 0, width, Gravity.CENTER)
            }
        } else {
            layoutChild(promotedLabel, 0, left, right, 0)
            if (vertical) {
                // In vertical plain mode the video fills the view from the top, and the text
                // overlays it, anchored item_space_extra above the bottom.
                itemSpace = resources.getDimensionPixelSize(R.dimen.item_space_extra)
                layoutChildFromBottom(videoText, height - itemSpace, left, right, Gravity.CENTER_VERTICAL)
                layoutChild(videoFrame, 0, 0, width, Gravity.CENTER)
            } else {
                // videoText is placed from videoFrame's bottom edge after videoFrame itself is
                // laid out, so it uses the frame's position from this layout pass.
                layoutChild(videoFrame, promotedLabel.bottom, 0, width, Gravity.CENTER)
                layoutChild(videoText, videoFrame.bottom, left, right, Gravity.CENTER_VERTICAL)
            }
        }
    }

    override fun setActionClickListener(itemIndex: Int, listener: View.OnClickListener) {

    }

    override fun isFlippable(itemIndex: Int): Boolean {
        return false
    }

    override fun isSwipeEnabled(): Boolean {
        return false
    }

    override fun setIsCurrentPage(isCurrentPage: Boolean) {
        this.isCurrentPage = isCurrentPage
    }

    public override fun onFinishInflate() {
        super.onFinishInflate()

        applyTheme()
        // Underlines the call to action by adding the flag to the existing paint flags, so the
        // other flags are kept.
        callToActionView.setPaintFlags(callToActionView.paintFlags or Paint.UNDERLINE_TEXT_FLAG)
        val stateEvents = videoView.videoStateObservable.doOnNext(rx.functions.Action1<Any> { o ->
            val state = (o as FLFlippableVideoView.VideoStateMessage).message
            state?.let {
                when (state) {
                    // The footer or play button appears only once playback starts, pauses or
                    // stops, and the progress bar is hidden then.
                    FLFlippableVideoView.VideoState.Playing, FLFlippableVideoView.VideoState.Paused, FLFlippableVideoView.VideoState.Stopped -> {
                        updateControlVisibility()
                    }
                    FLFlippableVideoView.VideoState.Preparing -> progressBar.visibility = VISIBLE
                    FLFlippableVideoView.VideoState.Prepared -> {
                        // A pending seek is applied once, on the first Prepared state, and then
                        // cleared. A value of 0 is treated the same as no seek.
                        if (seekPosition > 0) {
                            videoView.seekTo(seekPosition)
                            seekPosition = -1
                        }
                    }
                    FLFlippableVideoView.VideoState.Error -> {
                        CrashReports.reportWithInfo(IllegalStateException("Error playing video"), null)
                        // The fallback image is shown only when the item has a poster image to
                        // load.
                        feedItem?.posterImage?.let {
                            showFallbackImage()
                        }
                    }
                    else -> {
                    }
                }
            }
        })

        stateEvents.subscribe(BaseSubscriber())
    }

    override fun bind(sect: Section, item: FeedItem) {
        this.section = sect
        this.feedItem = item
        videoInfo = this.feedItem?.videoInfo
        hasVast = this.feedItem?.VAST != null
        applyTheme()

        if (hasVast) {
            // INVISIBLE rather than GONE, so the footer is still measured and keeps its space
            // until updateControlVisibility shows it.
            vastFooterLayout.visibility = INVISIBLE
        } else {
            // The reason text is used when present, otherwise the generic sponsored string.
            val sponsoredLabel = item.reason?.text
            if (sponsoredLabel != null) {
                promotedLabel.text = sponsoredLabel
            } else {
                promotedLabel.text = context.getString(R.string.sponsored_title)
            }
        }

        feedItem?.apply {
            if (hasVast) {
                videoView.setLooping(false)
                vastLabel.setTextOrHide(reason?.text)
                captionTextView.setTextOrHide(caption)
                vastCallToActionButton.setTextOrHide(cta_text ?: callToActionText)
                vastCallToActionButton.setOnClickListener {
                    // Saves the current position as the resume point, or -1 when the duration is
                    // unknown. The click is then logged with the VAST click-tracking URLs and
                    // opens the VAST click-through.
                    seekPosition = if (videoView.duration <= 0) -1 else videoView.currentPosition
                    AdManager.logAdClick(this@VideoAdItemView.feedItem?.clickValue, this@VideoAdItemView.feedItem?.VAST.getClickTracking(), this@VideoAdItemView.feedItem?.flintAd, false)
                    AdManager.handleAdClick(this@VideoAdItemView.getActivity(), this@VideoAdItemView.section, this@VideoAdItemView.feedItem?.flintAd, this@VideoAdItemView.feedItem?.VAST.getClickThrough())
                }
            } else {
                this@VideoAdItemView.title.text = title
                this@VideoAdItemView.description.text = description
                callToActionView.setTextOrHide(this@VideoAdItemView.feedItem?.cta_text ?: this@VideoAdItemView.feedItem?.callToActionText)
            }
        }

        // The tag holds the bound item for code that reads it back from the view.
        tag = item
    }

    /**
     * Replaces the video with the poster's medium image and sets the controls the same way
     * updateControlVisibility does.
     */
    private fun showFallbackImage() {
        ImageLoader.newRequest(context)
                .setUrl(feedItem?.posterImage?.mediumURL)
                .into(fallbackImage)
        fallbackImage.visibility = VISIBLE
        videoView.visibility = GONE
        progressBar.visibility = GONE
        if (hasVast) {
            vastFooterLayout.visibility = VISIBLE
            playButton.visibility = GONE
        } else {
            vastFooterLayout.visibility = GONE
            playButton.visibility = VISIBLE
        }
    }

    private fun updateControlVisibility() {
        if (hasVast) {
            vastFooterLayout.visibility = VISIBLE
            playButton.visibility = GONE
        } else {
            vastFooterLayout.visibility = GONE
            playButton.visibility = VISIBLE
        }
        progressBar.visibility = GONE
    }

    private fun applyTheme() {
        var textColor: Int
        var backgroundColor: Int
        val typeface: Typeface
        // Blend colours apply only when not vertical. Vertical videos keep the ad's own colours
        // even while blending.
        if (blend && !vertical) {
            textColor = ContextCompat.getColor(context, R.color.text_black)
            backgroundColor = ContextCompat.getColor(context, R.color.background_light)
            typeface = FlipboardManager.instance.boldTypeface
        } else {
            // A missing colour falls back to black for the text and white for the background.
            textColor = feedItem?.textColor?.let { ColorUtils.parseColor(it) } ?: Color.BLACK
            backgroundColor = feedItem?.backgroundColor?.let { ColorUtils.parseColor(it) } ?: Color.WHITE
            typeface = FlipboardManager.instance.boldSerifTypeface
        }
        title.setTypeface(typeface)
        title.setTextColor(textColor)
        description.setTextColor(textColor)
        callToActionView.setTextColor(textColor)
        promotedLabel.setTextColor(textColor)
        videoFrame.setBackgroundColor(backgroundColor)
        videoView.setBackgroundColor(backgroundColor)
        setBackgroundColor(backgroundColor)
    }

    /**
     * The item is only made active while it is also on the current page.
     *
     * @param active True if the item is shown.
     * @return The state that was actually applied.
     */
    override fun setActive(active: Boolean): Boolean {
        val isActive = active && isCurrentPage
        impressionHelper.setActive(isActive)
        if (playingState != isActive) {
            playingState = isActive
            if (isActive) videoView.play() else videoView.pause()
        }
        return isActive
    }

    override fun onImpression() {
        // The flag makes the VAST and ad impression trackers fire only on the first impression,
        // sent as one combined URL list along with a see_ad analytics event.
        if (hasVast && !impressionFired) {
            impressionFired = true
            // Fire the impression trackers of the ad and of its VAST response
            feedItem?.flintAd?.let { flintAd ->
                val urls = mutableListOf<String>()
                flintAd.impression_tracking_urls?.let { urls.addAll(it) }
                feedItem?.VAST?.ad?.impression?.let { urls.addAll(it) }

                AdManager.reportAdEvent(flintAd.impressionValue, AdManager.AdEventType.IMPRESSION, urls)

                val analytics = FlipboardManager.instance.analytics
                val eventBundle = Bundle()
                eventBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, flintAd.ad_type)
                analytics.logEvent("see_ad", eventBundle)
            }
        }
        loopCount.set(0)
        // Counts each seenAds event whose ad is this item's ad, compared by identity.
        // onPlaybackProgress reports the count and closes this subscription.
        subscription = AdManager.seenAds.events().doOnNext(rx.functions.Action1<Any> { o ->
            val ad = o as Ad
            if (ad === feedItem?.flintAd) {
                loopCount.incrementAndGet()
            }
        }).subscribe()
    }

    /**
     * Three metrics are logged in turn: the video's loop count plus one, which is then reset; for
     * VAST items, the total watched time if it is over 1; and the viewed time with the seen-ad
     * loop count, where 0 is sent as null.
     */
    override fun onPlaybackProgress(impressionTime: Long) {
        if (videoInfo?.metric_values?.loops != null && videoView.visibility == VISIBLE) {
            AdManager.logImpressionAt(videoInfo?.metric_values?.loops, videoView.loopCount.toLong() + 1, item?.flintAd, false)
            videoView.resetLoopCount()
        }
        if (hasVast) {
            videoInfo?.metric_values?.playback_duration?.let {
                // This local value shadows the parameter. The playback metric uses the video's
                // total watched time, while the viewed metric below uses the parameter.
                val impressionTime = videoView.totalWatchedTime
                if (impressionTime > 1) {
                    AdManager.logImpressionAt(it, impressionTime, item?.flintAd, false)
                }
            }
        }
        feedItem?.adMetricValues?.viewed?.let {
            val loops = loopCount.get()
            AdManager.logMetric(it, impressionTime, null, if (loops == 0) null else loops)
        }

        subscription?.unsubscribe()
        subscription = null
    }

    /**
     * Lets only NetworkAvailable states through. Every event is cast to NetworkState first.
     */
    private object NetworkAvailableFilter : rx.functions.Func1<Any?, Boolean> {
        override fun call(o: Any?): Boolean {
            return (o as NetworkState) is NetworkAvailable
        }
    }
}
