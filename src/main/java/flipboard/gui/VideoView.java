package flipboard.gui;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The full-screen video player's view. Besides playing, it reports taps (the player shows or hides
 * its controls), reports how far playback has got in percent while playing, keeps the video's
 * proportions inside its space, and adds up the time the video was actually playing.
 */
public class VideoView extends android.widget.VideoView {
    /** Told when the user taps the video. */
    public interface OnTapListener {
        void onTap();
    }

    /** Told, while the video plays, how far it has got in percent of its duration. */
    public interface OnProgressListener {
        void onProgress(int percent);
    }

    private static final long PROGRESS_INTERVAL_MS = 250;

    private final OnProgressListener progressListener;
    private final GestureDetector tapDetector;
    private int videoWidth;
    private int videoHeight;
    /** Playing time of the finished stretches of playback, in milliseconds. */
    private long watchedTime;
    /** Elapsed real time when the current stretch of playback began; 0 while not playing. */
    private long playingSince;

    private final Runnable progressReporter = new Runnable() {
        @Override
        public void run() {
            int duration = getDuration();
            if (isPlaying() && duration > 0) {
                progressListener.onProgress((int) (getCurrentPosition() * 100L / duration));
            }
            postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public VideoView(Context context, final OnTapListener tapListener, OnProgressListener progressListener) {
        super(context);
        this.progressListener = progressListener;
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tapListener.onTap();
                return true;
            }
        });
    }

    /**
     * Sets the size of the video, in pixels, once it is known. The video is shown as large as fits
     * in the view's space with its proportions kept, whichever the screen orientation (mode 1
     * portrait, 2 landscape).
     */
    public void setVideoLayout(int videoWidth, int videoHeight, int mode) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // Narrow the side that is too long for the video's proportions.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return tapDetector.onTouchEvent(event);
    }

    @Override
    public void start() {
        super.start();
        if (playingSince == 0) {
            playingSince = SystemClock.elapsedRealtime();
        }
        removeCallbacks(progressReporter);
        post(progressReporter);
    }

    @Override
    public void pause() {
        super.pause();
        stopCounting();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopCounting();
        super.onDetachedFromWindow();
    }

    /** The end of the video also ends the counting of playing time. */
    @Override
    public void setOnCompletionListener(final MediaPlayer.OnCompletionListener listener) {
        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopCounting();
                if (listener != null) {
                    listener.onCompletion(mp);
                }
            }
        });
    }

    private void stopCounting() {
        removeCallbacks(progressReporter);
        if (playingSince > 0) {
            watchedTime += SystemClock.elapsedRealtime() - playingSince;
            playingSince = 0;
        }
    }

    /** The time the video has been playing, in milliseconds, counting every stretch of playback. */
    public long getTotalWatchedTime() {
        return watchedTime + (playingSince > 0 ? SystemClock.elapsedRealtime() - playingSince : 0);
    }
}
