/*
 * Presents a feed item's video as a looping carousel page, optionally covered by a
 * PanningStoryPage built from the item's overlay customizations. bind resets the quartile flags
 * and removes overlay views from a prior bind. It loads the URL only when autoplay is enabled,
 * links video state changes to the progress spinner, and links duration changes to the quartile
 * trackers. setCarouselPageActive plays or stops the video depending on autoplay and shows a play
 * button when autoplay is off. It reports loop count and watch time whenever the page goes
 * inactive, and onPlaybackProgress reports the same metrics while the view is visible.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLFlippableVideoView.VideoState as PlaybackState
import flipboard.gui.bindView
import flipboard.gui.board.fireQuartileTrackers
import flipboard.gui.section.CarouselPage
import flipboard.model.FeedItem
import flipboard.app.R
import flipboard.service.AdManager
import flipboard.service.Section
import flipboard.toolbox.cache.MeteredPage
import flipboard.toolbox.events.BaseSubscriber
import flipboard.util.AutoplayVideoUtil
import flipboard.util.CrashReports
import flipboard.util.VisibilityHelper
import flipboard.video.getTrackingEvents

class StoryboardVideoItem(context: Context) : FrameLayout(context), CarouselPage, SectionItem, MeteredPage, VisibilityHelper.Listener {

    private lateinit var feedItem: FeedItem

    /**
     * Overlay page from the latest bind that had overlay customizations; setCarouselPageActive
     * forwards activity changes to it.
     */
    private var panningStoryPage: PanningStoryPage? = null
    private val videoView: FLFlippableVideoView by bindView(R.id.storyboard_video_view)
    private val videoFrame: FrameLayout by bindView(R.id.storyboard_video_frame)
    val progressBar: ProgressBar by bindView(R.id.storyboard_progress_bar)
    val playButton: View by bindView(R.id.storyboard_video_play_button)

    private val visibilityHelper = VisibilityHelper(this)
    /**
     * Tracks the views that bind added to videoFrame, so the next bind removes only those and
     * leaves the layout's own children in place.
     */
    private var videoFrameChildren: MutableList<View> = ArrayList()
    /**
     * One flag per quartile tracker, passed to AdMetricsTracker so each tracker fires at most once
     * for the bound item; bind resets them.
     */
    private var metricFlags = booleanArrayOf(false, false, false, false, false)

    override fun getItem(): FeedItem = feedItem

    override fun getView(): StoryboardVideoItem = this

    override fun isFlippable(index: Int): Boolean {
        return true
    }

    override val isVideoItem: Boolean
        get() = true

    init {
        LayoutInflater.from(context).inflate(R.layout.item_storyboard_video, this)
        // Without autoplay, bind never sets the video URL, so this click supplies it from the
        // bound item before playing; it requires a prior bind.
        playButton!!.setOnClickListener {
            playButton!!.visibility = View.GONE
            videoView.setVideoUrl(feedItem.customizerVideoUrl)
            videoView.play()
        }
    }

    override fun bind(section: Section, item: FeedItem) {
        feedItem = item
        metricFlags = booleanArrayOf(false, false, false, false, false)

        // Remove only the views added by a previous bind
        for (view in videoFrameChildren) {
            videoFrame.removeView(view)
        }
        videoFrameChildren.clear()
        if (AutoplayVideoUtil.isAutoplayEnabled()) {
            videoView.setVideoUrl(item.customizerVideoUrl)
        }
        videoView.isLooping = true
        //if item has no hint, we force autoplay without sound.
        videoView.setAutoPlayWithoutSound(feedItem.itemRenderHints == null || feedItem.itemRenderHints!!.autoplayWithoutSound)
        // Click logging is attached only for items with video info; other items make the frame
        // non-clickable.
        if (feedItem.videoInfo != null) {
            videoFrame.setOnClickListener(FeedItemClickListener(item))
        } else {
            videoFrame.isClickable = false
        }
        videoView.videoStateObservable.subscribe(object : BaseSubscriber<FLFlippableVideoView.VideoStateMessage>() {
            override fun onNext(videoStateMessage: FLFlippableVideoView.VideoStateMessage) {
                when (videoStateMessage.message) {
                    PlaybackState.Error -> CrashReports.reportWithInfo(IllegalStateException("Error playing video"), null)
                    // Hides the spinner once playback has started, paused, stopped or finished
                    // buffering.
                    PlaybackState.Playing, PlaybackState.Paused, PlaybackState.Stopped, PlaybackState.Buffered -> progressBar!!.visibility = View.GONE
                    PlaybackState.Preparing, PlaybackState.Buffering -> {
                        // Shows the spinner while preparing or buffering, but not while the play
                        // button is visible, so the two do not overlap.
                        if (playButton!!.visibility != View.VISIBLE) {
                            progressBar!!.visibility = View.VISIBLE
                        }
                    }
                    else -> {}
                }
            }
        })
        videoView.setDurationCallback(object : FLFlippableVideoView.DurationCallback {
            override fun onDurationChanged(duration: Int) {
                // Each duration change hands the new duration, the item's metric values and its
                // VAST tracking events to fireQuartileTrackers, sharing metricFlags across calls.
                fireQuartileTrackers(
                        duration,
                        feedItem.metricValues,
                        feedItem.VAST.getTrackingEvents(),
                        metricFlags,
                        false,
                        false)
            }
        })
        val overlayCustomizations = feedItem.overlayCustomizations
        // An overlay page is built only when overlay customizations are non-empty; it is bound to
        // the same section and item at index 0 and recorded for removal on the next bind.
        if (overlayCustomizations != null && !overlayCustomizations.isEmpty()) {
            val page = PanningStoryPage(context)
            page.setIndex(0)
            page.bind(section, item)
            videoFrame.addView(page)
            videoFrameChildren.add(page)
            panningStoryPage = page
        }
    }

    override fun setActionClickListener(index: Int, onClickListener: OnClickListener) {

    }

    override fun setActive(active: Boolean): Boolean {
        visibilityHelper.isActive = active
        return active
    }

    override fun onImpression() {

    }

    override fun onPlaybackProgress(position: Long) {
        // The position is ignored; metrics are reported only while this view is visible.
        if (visibility == View.VISIBLE) {
            reportPlaybackMetrics()
        }
    }

    /**
     * Reports the loop count and the total watched time to [AdManager.logImpressionAt].
     */
    private fun reportPlaybackMetrics() {
        feedItem.metricValues?.loops?.let { loops ->
            val loopCount = videoView.loopCount + 1
            AdManager.logImpressionAt(loops, loopCount, feedItem.flintAd, false)
            videoView.resetLoopCount()
        }
        feedItem.metricValues?.playback_duration?.let { playbackDuration ->
            val totalWatchedTime = videoView.totalWatchedTime
            // Watch time is reported only when above 1; unlike the loop count, it is not reset
            // here.
            if (totalWatchedTime > 1) {
                AdManager.logImpressionAt(playbackDuration, totalWatchedTime, feedItem.flintAd, false)
            }
        }
    }

    override fun setCarouselPageActive(isActive: Boolean) {
        val autoplay = AutoplayVideoUtil.isAutoplayEnabled()
        videoView.setPageActive(isActive)
        videoView.setAutoPlay(autoplay)
        // With autoplay, the play button stays hidden and activation starts playback. Without it,
        // activation shows the play button and hides the spinner, waiting for a tap. Deactivation
        // stops the video and reports metrics in both cases.
        if (autoplay) {
            playButton.visibility = View.GONE
            if (isActive) {
                videoView.play()
            } else {
                videoView.stop()
                reportPlaybackMetrics()
            }
        } else {
            if (isActive) {
                playButton!!.visibility = View.VISIBLE
                progressBar!!.visibility = View.GONE
            } else {
                videoView.stop()
                reportPlaybackMetrics()
            }
        }
        // Keeps the overlay page's active state in step with this page.
        if (panningStoryPage != null) {
            panningStoryPage!!.setCarouselPageActive(isActive)
        }
    }

    /**
     * Passes the click on to [AdManager.logAdClick].
     */
    private class FeedItemClickListener(val item: FeedItem) : View.OnClickListener {
        override fun onClick(view: View) {
            AdManager.logAdClick(item.clickValue, item.clickTrackingUrls, item.flintAd, false)
        }
    }
}
