/*
 * Draws a horizontal playback bar with a play button, seek bar and remaining-time label, and
 * drives a MediaPlayer2 supplied by the caller. The bar starts GONE. show() refreshes the play
 * icon, starts a 100 ms poll that calls updateProgress on the main thread, fades the bar in and
 * schedules hide(), which stops the poll and fades the bar out. seekBarListener pauses polling
 * while the user drags and seeks the player as the thumb moves, then refreshes and restarts
 * polling when the touch ends. PlayButtonListener routes taps to togglePlayback, which pauses or
 * plays and swaps the icon.
 */
package flipboard.video

import flipboard.app.R
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import flipboard.gui.bindView
import rx.Subscription
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import java.util.Formatter
import java.util.Locale
import java.util.concurrent.TimeUnit

class VideoController(context: Context, val mediaPlayerController: VideoController.MediaPlayer2) : LinearLayout(context) {
    /**
     * Millisecond-based units used to split the remaining time into hours, minutes and seconds for
     * the time label.
     */
    val MSEC = 1L
    val SEC = 1000L * MSEC
    val MIN = SEC * 60L
    val HOUR = MIN * 60L
    /**
     * Milliseconds before show() runs hide; animationTime is the fade length in both directions.
     */
    val defaultTimeout = 3000L
    val animationTime = 300L

    private val endTime: TextView by bindView(R.id.media_controller_time)
    val playButton: ImageButton by bindView(R.id.media_controller_play)
    val seekBar: SeekBar by bindView(R.id.media_controller_seek_bar)

    interface MediaPlayer2 {
        fun play()
        fun seekTo(pos: Int)
        fun pause()
        fun resume()
        fun getDuration(): Int
        fun getPosition(): Int
        fun isPlaying(): Boolean
        fun getBufferedPosition(): Int
    }

    /**
     * At most one polling subscription exists, because startProgressUpdates cancels the previous
     * one before creating another.
     */
    private var progressSubscription: Subscription? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.media_controller, this)
        orientation = LinearLayout.HORIZONTAL
        visibility = View.GONE
    }

    /**
     * Can be called repeatedly: after the first call the field is null and later calls do nothing.
     */
    private fun stopProgressUpdates() {
        progressSubscription?.unsubscribe()
        progressSubscription = null
    }

    /**
     * Ends polling so the interval does not keep updating a detached view.
     */
    override fun onDetachedFromWindow() {
        stopProgressUpdates()
        super.onDetachedFromWindow()
    }

    private fun startProgressUpdates() {
        stopProgressUpdates()
        // Ticks every 100 ms. onBackpressureDrop discards ticks the main thread has not consumed,
        // and observeOn runs updateProgress on the main thread because it changes views.
        progressSubscription = Observable.interval(100L, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { updateProgress(this) }
    }

    @JvmField
    val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
        // Seek bar progress when the current drag began, compared with the progress when the drag
        // ends.
        private var lastProgress = 0

        override fun onStartTrackingTouch(bar: SeekBar) {
            lastProgress = seekBar.progress
            // Polling stops during the drag so timer ticks do not overwrite the thumb position.
            this@VideoController.stopProgressUpdates()
        }

        override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
            // Only user drags seek. Progress set by updateProgress also fires this callback and
            // must not move the player.
            if (fromUser) {
                val duration = mediaPlayerController.getDuration()
                // Maps bar progress onto media time; e.g. progress 250 of max 1000 on a 60,000 ms
                // clip seeks to 15,000 ms. Multiplying in Long keeps long clips from overflowing Int.
                val newPosition = ((duration.toLong() * progress) / seekBar.max).toInt()
                mediaPlayerController.seekTo(newPosition)
            }
        }

        override fun onStopTrackingTouch(bar: SeekBar) {
            // resume is called only after a backward drag: ending at 400 after starting at 600
            // resumes, while ending at 800 does not.
            if (seekBar.progress < lastProgress) {
                mediaPlayerController.resume()
            }
            lastProgress = seekBar.progress

            // Refreshes the label and button at once, then restarts polling.
            updateProgress(this@VideoController)
            updatePlayButton()
            startProgressUpdates()
        }
    }

    fun show() {
        updatePlayButton()
        startProgressUpdates()
        // Visibility becomes VISIBLE only when the fade-in ends, so isShowing stays false while
        // the bar is fading in.
        animate().alpha(1f).setInterpolator(DecelerateInterpolator()).setDuration(animationTime).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                visibility = View.VISIBLE
            }
        })
        // Removing the pending hide first means each show call restarts the three-second countdown
        // instead of queuing another hide.
        removeCallbacks(hideRunnable)
        postDelayed(hideRunnable, defaultTimeout)
    }

    fun isShowing() = visibility == View.VISIBLE

    private val hideRunnable = Runnable {
        hide()
    }

    fun hide() {
        // Does nothing unless the bar is fully shown, and the fade-out leaves the view INVISIBLE
        // rather than GONE. An IllegalArgumentException here is logged and ignored.
        if (isShowing()) {
            try {
                stopProgressUpdates()
                animate().alpha(0.0f).setInterpolator(DecelerateInterpolator()).setDuration(animationTime).setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        visibility = View.INVISIBLE
                    }
                })
            } catch (ex: IllegalArgumentException) {
                Log.w("video", "already removed")
            }

        }
    }

    /** Plays or pauses the controller's video when its play button is tapped. */
    class PlayButtonListener(private val controller: VideoController) : View.OnClickListener {
        override fun onClick(v: View) = controller.togglePlayback(controller)
    }

    private fun togglePlayback(videoController: VideoController) {
        val mediaPlayerController = videoController.mediaPlayerController
        // Polling is stopped before pausing and started before playing, so ticks run only while
        // playback is requested.
        if (mediaPlayerController.isPlaying()) {
            videoController.stopProgressUpdates()
            mediaPlayerController.pause()
         } else {
            videoController.startProgressUpdates()
            mediaPlayerController.play()
        }
        updatePlayButton()
    }

    fun updatePlayButton() {
        // The button shows the action available: pause while playing, play otherwise.
        val resource = if (mediaPlayerController.isPlaying()) R.drawable.ic_vast_pause else R.drawable.ic_vast_play
        playButton.setImageResource(resource)
    }

    private fun updateProgress(videoController: VideoController) {
        val mediaPlayerController = videoController.mediaPlayerController
        // Nothing updates while paused, so the bar and label keep their last values.
        if (mediaPlayerController.isPlaying()) {
            val position = mediaPlayerController.getPosition()
            val duration = mediaPlayerController.getDuration()
            // Compares buffered percent with played percent; e.g. 30s of 60s gives 50, so progress
            // updates only once buffering reaches 50. The division is skipped when duration is not
            // positive.
            if (duration <= 0 || mediaPlayerController.getBufferedPosition() >= ((position.toLong() * 100) / duration)) {
                if (duration > 0) {
                    // Scales the position to the bar; e.g. max 1000 at 15,000 of 60,000 ms gives
                    // 250.
                    val pos = (videoController.seekBar.max.toLong() * position / duration).toInt()
                    videoController.seekBar.progress = pos
                }
                // Treats the buffered position as a percent: 40 on a bar with max 1000 gives 400.
                videoController.seekBar.secondaryProgress = mediaPlayerController.getBufferedPosition() * videoController.seekBar.max / 100
                val remainingTime = (duration - position)
                // A remaining time of 3,725,000 ms yields 1 hour, 2 minutes and 5 seconds, shown
                // as 1:02:05. Under an hour the hours field is dropped, e.g. 02:05.
                val seconds = remainingTime / SEC % 60
                val minutes = remainingTime / MIN % 60
                val hours = remainingTime / HOUR
                val timeString = if (hours > 0) Formatter(StringBuilder(), Locale.getDefault()).format("%d:%02d:%02d", hours, minutes, seconds).toString() else Formatter(StringBuilder(), Locale.getDefault()).format("%02d:%02d", minutes, seconds).toString()
                // A minus sign is added only while time remains, so zero shows as 00:00 without a
                // sign.
                videoController.endTime.text = if (remainingTime > 0) "-" + timeString else timeString
            }
        }
    }
}
