/*
 * Shows a feed item as a video card with a title, publisher attribution and an action bar. When
 * autoplay is allowed it plays the video in place; otherwise it shows a still image with a play
 * button. bind must run before measuring or layout, because onMeasure reads the lateinit item.
 * onMeasure fits the media to the width at the item's aspect ratio, shrinks it when it is too tall
 * and hides the text that no longer fits. onLayout pins the action bar to the bottom and centres
 * the rest above it, while carousel paging plays or pauses the video.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaView
import flipboard.gui.LayoutHelperView
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.CarouselPage
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.heightWithMargins
import flipboard.model.FeedItem
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.cache.MeteredPage
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.setTextOrHide
import flipboard.util.AutoplayVideoUtil
import flipboard.util.CrashReports
import flipboard.util.ImageLoader

class AutoplayVideoView : LayoutHelperView, CarouselPage, SectionItem, MeteredPage {
    override fun setActive(active: Boolean): Boolean = super<SectionItem>.setActive(active)
    private lateinit var item: FeedItem
    /**
     * Vertical offset, set through setPosition, that is added to the top of the media in onMeasure
     * and to the top of the content in onLayout.
     */
    private var position: Int = 0
    private val videoView: FLFlippableVideoView by bindView(R.id.autoplay_video_view)
    private val titleTextView: TextView by bindView(R.id.autoplay_video_title)
    private val publisherAttributionView: AttributionPublisher by bindView(R.id.autoplay_video_publisher)
    private val previewImageView: FLMediaView by bindView(R.id.autoplay_video_image)
    private val progressBar: ProgressBar by bindView(R.id.autoplay_progress_bar)
    private val playButton: ImageView by bindView(R.id.autoplay_play_button)
    private val itemActionBar: ItemActionBar by bindView(R.id.autoplay_video_action_bar)
    /**
     * Used as equal padding on all four sides, but only when isTablet2 is true.
     */
    private val itemSpace: Int by bindDimen(R.dimen.item_space)
    private lateinit var section: Section

    var sectionViewUsageTracker: SectionViewUsageTracker? = null
    /**
     * The getter ANDs the stored flag with the global autoplay setting, so setting this to true
     * has no effect while that setting is off. The value is read fresh on each access, so bind and
     * setCarouselPageActive may see different results if the setting changes between them.
     */
    var allowAutoPlay: Boolean = true
        get() = field && AutoplayVideoUtil.isAutoplayEnabled()

    constructor(context: Context) : super(context) {
        // The layout is inflated into this view before any bindView property is touched; the play
        // button lookup on the next line depends on that order.
        LayoutInflater.from(context).inflate(R.layout.item_autoplay_video, this)

        // clicks on the play button act as clicks on the whole item
        playButton.setOnClickListener { performClick() }
    }

    /**
     * Sets the lateinit item and section, so it must be called before onMeasure, getItem or
     * enableAutoPlay, which would otherwise throw UninitializedPropertyAccessException.
     */
    override fun bind(section: Section, item: FeedItem) {
        this.item = item
        this.section = section

        val app = FlipboardManager.instance
        if (app.isTablet2) {
            val space = itemSpace
            setPadding(space, space, space, space)
        }

        setBackgroundColor(Color.BLACK)

        titleTextView.setTextOrHide(item.title)
        publisherAttributionView.bind(section, item)
        itemActionBar.bind(section, item)
        itemActionBar.setInverted(true)

        val image = item.availableImage
        // The dark gray background stays visible while the image loads, and it is all that shows
        // when the item has no image.
        previewImageView.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_dark))
        if (image != null) {
            ImageLoader.newRequest(context)
                    .placeholder(R.color.gray_dark)
                    .load(image)
                    .into(previewImageView)
        }

        // These four lines show exactly one pair: the video with its progress bar, or the preview
        // image with its play button.
        videoView.visibility = if (allowAutoPlay) View.VISIBLE else View.GONE
        progressBar.visibility = if (allowAutoPlay) View.VISIBLE else View.GONE
        previewImageView.visibility = if (allowAutoPlay) View.GONE else View.VISIBLE
        playButton.visibility = if (allowAutoPlay) View.GONE else View.VISIBLE


        if (allowAutoPlay) {
            // Prefers videoClipURL and falls back to h264URL only when the clip URL is null.
            videoView.setVideoUrl(item.videoClipURL ?: (item.h264URL))
        }

        videoView.setMuted(false)
        // show the progress bar only while the video is loading
        videoView.videoStateObservable.subscribe(object : BaseSubscriber<FLFlippableVideoView.VideoStateMessage>() {
            override fun onNext(videoStateMessage: FLFlippableVideoView.VideoStateMessage) {
                // The message is cast to a nullable VideoState, so null messages fall through the
                // let and change nothing.
                val videoState = videoStateMessage.message as FLFlippableVideoView.VideoState?
                videoState?.let {
                    when(it) {
                        FLFlippableVideoView.VideoState.Buffering,
                        FLFlippableVideoView.VideoState.Preparing -> progressBar.visibility = View.VISIBLE

                        FLFlippableVideoView.VideoState.Buffered,
                        FLFlippableVideoView.VideoState.Paused,
                        FLFlippableVideoView.VideoState.Playing,
                        FLFlippableVideoView.VideoState.Stopped -> progressBar.visibility = View.GONE

                        // Errors are reported but leave the progress bar as it was.
                        FLFlippableVideoView.VideoState.Error -> CrashReports.reportWithInfo(IllegalStateException("Error playing video"), null)

                        else -> {
                        }
                    }
                }
            }
        })
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        var mediaWidth = widthSize - paddingLeft - paddingRight
        val availableHeight = heightSize - paddingTop - paddingBottom
        val mediaTop = position

        measureChildView(progressBar, widthMeasureSpec, heightMeasureSpec)
        measureChildView(playButton, widthMeasureSpec, heightMeasureSpec)

        measureChildView(itemActionBar, widthMeasureSpec, heightMeasureSpec)

        // Content is measured downward from the position offset, starting below the action bar's
        // height and margins.
        var top = mediaTop + itemActionBar.heightWithMargins

        // Falls back to 16:9 when either dimension is zero, which also avoids dividing by zero.
        val aspect = if (item.width == 0 || item.height == 0) {
            16.0 / 9.0
        } else {
            item.width / item.height.toDouble()
        }

        // shrink the media to the remaining height, keeping its aspect ratio
        var mediaHeight = (mediaWidth / aspect).toInt()
        // Example: width 1080 and a 1920x1080 item give mediaHeight 607. If only 500 pixels
        // remain, the height becomes 500 and the width becomes (1.777… × 500) = 888.
        if (mediaHeight > availableHeight - top) {
            mediaHeight = availableHeight - top
            mediaWidth = (aspect * mediaHeight).toInt()
        }

        measureChildView(videoView, MeasureSpec.makeMeasureSpec(mediaWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mediaHeight, MeasureSpec.EXACTLY))
        measureChildView(previewImageView, MeasureSpec.makeMeasureSpec(mediaWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mediaHeight, MeasureSpec.EXACTLY))

        top += mediaHeight

        // reset visibility in case we were previously hidden
        titleTextView.visibility = View.VISIBLE
        // Reset on every pass so that a taller measure pass can show the text again after an
        // earlier pass hid it.
        publisherAttributionView.visibility = View.VISIBLE
        // The title is measured only when the media leaves room. If the title overflows, both text
        // views are hidden; if only the attribution overflows, just the attribution is hidden.
        if (top < availableHeight) {
            measureChildView(titleTextView, widthMeasureSpec, heightMeasureSpec)
            top += titleTextView.heightWithMargins
            if (top > availableHeight) {
                // hide both in this case
                titleTextView.visibility = View.GONE
                publisherAttributionView.visibility = View.GONE
            } else {
                measureChildView(publisherAttributionView, widthMeasureSpec, heightMeasureSpec)
                top += publisherAttributionView.heightWithMargins
                if (top > availableHeight) {
                    publisherAttributionView.visibility = View.GONE
                }
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var left = left
        var top = top
        var right = right
        var bottom = bottom

        // Converts right and bottom to this view's own coordinates, inset by the padding.
        right = right - left - paddingRight
        bottom = bottom - top - paddingBottom

        left = paddingLeft

        top = position + paddingTop

        // The value that layoutChildFromBottom returns is subtracted from bottom to get the lower
        // limit for the centred content.
        val tabsBottom = bottom - layoutChildFromBottom(itemActionBar, bottom, left, right, Gravity.CENTER)

        val mediaHeight = Math.max(videoView.heightWithMargins, previewImageView.heightWithMargins)
        // Uses the title's maxHeight rather than its measured height, so centring leaves room for
        // the tallest title.
        val contentHeight = mediaHeight + titleTextView.maxHeight + publisherAttributionView.heightWithMargins
        val topBottomRemainingSpace = tabsBottom - top
        // Centres the content in the space above the action bar. For example, top 0, tabsBottom
        // 1000 and contentHeight 700 give contentTop 150.
        val contentTop = top + (topBottomRemainingSpace / 2 - contentHeight / 2)

        layoutChild(previewImageView, contentTop, left, right, Gravity.CENTER)
        layoutChild(videoView, contentTop, left, right, Gravity.CENTER)
        // The progress bar and play button get the same bounds as the media, so they sit on top of
        // whichever media view is visible.
        setBounds(progressBar, left, contentTop, right, contentTop + mediaHeight)
        setBounds(playButton, left, contentTop, right, contentTop + mediaHeight)

        val titleTop = contentTop + mediaHeight
        val titleHeight = layoutChild(titleTextView, titleTop, left, right, Gravity.START)

        // The attribution is placed directly below the title, using the height that layoutChild
        // returned for the title.
        layoutChild(publisherAttributionView, titleTop + titleHeight, left, right, Gravity.START)
    }

    override fun getItem(): FeedItem {
        return item
    }

    override fun getView(): AutoplayVideoView {
        return this
    }

    override fun setActionClickListener(button: Int, onClickListener: OnClickListener) {
        // Only action index 0 gets a listener; every other index is ignored.
        when (button) {
            0 -> {
                val actionView = itemActionBar.getActionView(button)
                actionView?.setOnClickListener(onClickListener)
            }
        }
    }

    /**
     * Always accepts the position and returns true.
     */
    override fun setPosition(position: Int): Boolean {
        this.position = position
        return true
    }

    override fun supportsCarouselPaging(): Boolean {
        return true
    }

    /**
     * The page-active flag is always passed on, but autoplay, play and pause change only when
     * autoplay is allowed.
     */
    override fun setCarouselPageActive(active: Boolean) {
        videoView.setPageActive(active)
        if (allowAutoPlay) {
            videoView.setAutoPlay(active)
            if (active) {
                videoView.play()
            } else {
                videoView.pause()
            }
        }
    }

    /**
     * Turns autoplay on unless the item's parent group is a storyboard. It never turns autoplay
     * off and returns visible unchanged.
     */
    override fun enableAutoPlay(visible: Boolean): Boolean {
        val parentGroup = item.parentGroup
        if (parentGroup == null || !parentGroup.isStoryBoard) {
            if (allowAutoPlay) {
                videoView.setAutoPlay(true)
            }
        }

        return visible
    }
}
