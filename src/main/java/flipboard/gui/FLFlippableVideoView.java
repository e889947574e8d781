/*
 * Plays a video from videoUrl through a MediaPlayer that draws onto a Surface made from a child
 * TextureView. play(), setPageActive and setAutoPlay set a playRequested flag. preparePlayer
 * creates and prepares the player lazily, and its prepared listener starts playback only if the
 * flag is still set, so a pause during preparation wins. Player and surface can appear in either
 * order, and whichever comes second attaches the surface. Every state change goes out on one
 * subject, and startPlaying and stopCountingWatchedTime bracket each playing stretch for watched
 * time and the progress ticker.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import java.io.IOException;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Plays a video from a URL inside a page that can be flipped away. Playback starts on {@link #play()},
 * or by itself while the page is active and auto play is on; a page that becomes inactive pauses.
 * The video is fitted inside the view, or fills it and is cropped ({@link #setCropToFit}). State
 * changes are published on {@link #getVideoStateObservable()}; loops and watched time are counted
 * for the ad metrics.
 */
public class FLFlippableVideoView extends FrameLayout implements TextureView.SurfaceTextureListener {

    /**
     * In a normal run these are published in this order: Preparing when prepareAsync starts,
     * Prepared in the prepared listener, Playing on each start, then Paused, Stopped or Error.
     * Buffering and Buffered come from the player's info events at any time after that.
     */
    public enum VideoState {
        Preparing, Prepared, Buffering, Buffered, Playing, Paused, Stopped, Error
    }

    /** A state change of the player. */
    public static final class VideoStateMessage {
        public final VideoState message;

        public VideoStateMessage(VideoState message) {
            this.message = message;
        }
    }

    /** Told the video's duration (ms) once it is known, and how far (percent) playback has got. */
    public interface DurationCallback {
        /**
         * Called once per prepared player, from the prepared listener, with MediaPlayer's duration
         * in milliseconds, which can be -1 when the length is not known.
         */
        default void onDurationChanged(int duration) {
        }

        /** Called about every quarter second while playing, and with 100 when the video ends. */
        default void onProgress(int percent) {
        }
    }

    /** Reports the playback percent to the duration callback while the video plays. */
    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // prepared is checked first because player is null or unprepared whenever it is false,
            // and a duration of 0 would divide by zero. Example: 4500 of 18000 ms gives 100 * 4500
            // / 18000 = 25, computed in long so the product cannot overflow int.
            if (durationCallback != null && prepared && player.getDuration() > 0) {
                durationCallback.onProgress((int) (100L * player.getCurrentPosition() / player.getDuration()));
            }
            // Reposts itself every time; the chain stops only when stopCountingWatchedTime removes
            // it from the view's queue.
            postDelayed(this, 250);
        }
    };

    private final TextureView textureView;
    /**
     * A PublishSubject replays nothing, so a subscriber sees only the states published after it
     * subscribes.
     */
    private final PublishSubject<VideoStateMessage> videoStates = PublishSubject.create();

    /**
     * Made from the TextureView's SurfaceTexture once it is available and released when it is
     * destroyed. While it is null, the player is prepared without a surface and receives one
     * later.
     */
    private Surface surface;
    private MediaPlayer player;
    /**
     * True only between the prepared listener and the next release; it guards every player call
     * that needs a prepared player.
     */
    private boolean prepared;
    /** Playback was asked for (by play() or auto play) and waits for the player to be ready. */
    private boolean playRequested;

    private String videoUrl;
    private int videoWidth;
    private int videoHeight;
    private boolean cropToFit;
    private boolean autoPlay;
    private boolean autoPlayWithoutSound;
    private boolean pageActive;
    private boolean muted;
    private boolean looping;
    private DurationCallback durationCallback;

    /**
     * Raised in the completion listener whether or not the video loops.
     */
    private long loopCount;
    /**
     * Finished playing stretches in milliseconds; the running stretch is added on demand from
     * playingSince.
     */
    private long watchedMillis;
    /** Uptime at which the current stretch of playing started, or -1 while not playing. */
    private long playingSince = -1;

    public FLFlippableVideoView(Context context) {
        this(context, null);
    }

    public FLFlippableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Observable<VideoStateMessage> getVideoStateObservable() {
        return videoStates;
    }

    private void publish(VideoState state) {
        videoStates.onNext(new VideoStateMessage(state));
    }

    /** Sets the video to play; a different URL releases the current player. */
    public void setVideoUrl(String url) {
        // Null-aware equality: setting the same URL again, or null twice, keeps the current player
        // and its position.
        if (url == null ? videoUrl == null : url.equals(videoUrl)) {
            return;
        }
        // The old player is released before the new URL is stored, so the old video's watched time
        // is banked first and play() below builds a fresh player.
        release();
        videoUrl = url;
        if (autoPlay && pageActive) {
            play();
        }
    }

    /** The video's own size, used for the aspect ratio until the player reports it. */
    public void setVideoSize(int width, int height) {
        // The player's own size overwrites these once it is prepared. Zero or negative values
        // leave the view at its normal measure with the picture filling it.
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    /** True: the video fills the view and is cropped; false: it fits inside the view. */
    public void setCropToFit(boolean cropToFit) {
        this.cropToFit = cropToFit;
        requestLayout();
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        // Volume depends on autoPlay, so it is applied again whenever the flag changes.
        applyVolume();
        if (autoPlay && pageActive) {
            play();
        }
    }

    /** When set, playback started by auto play is muted. */
    public void setAutoPlayWithoutSound(boolean withoutSound) {
        autoPlayWithoutSound = withoutSound;
        applyVolume();
    }

    /** Whether the page holding the view is the one shown; leaving the page pauses the video. */
    public void setPageActive(boolean active) {
        pageActive = active;
        // Becoming inactive always pauses, which also clears playRequested so a player still
        // preparing will not start. Becoming active plays only with auto play on.
        if (!active) {
            pause();
        } else if (autoPlay) {
            play();
        }
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        applyVolume();
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public boolean isLooping() {
        return looping;
    }

    public void setDurationCallback(DurationCallback callback) {
        durationCallback = callback;
    }

    public int getDuration() {
        // Zero until prepared, including while preparing and after a stop or an error.
        return prepared ? player.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    /** Times the video ran to its end since the last {@link #resetLoopCount()}. */
    public long getLoopCount() {
        return loopCount;
    }

    public void resetLoopCount() {
        loopCount = 0;
    }

    /** Seconds the video has been playing in total. */
    public long getTotalWatchedTime() {
        // Adds the running stretch without ending it. Example: 90500 ms banked plus 1700 ms since
        // playingSince gives 92200 ms, reported as 92 seconds by integer division.
        long millis = watchedMillis;
        if (playingSince >= 0) {
            millis += SystemClock.uptimeMillis() - playingSince;
        }
        return millis / 1000;
    }

    /** Height of the picture as shown in the view (less than the view's when fitted with bars). */
    public int getScaledHeight() {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // With no known video size or view width there is no ratio, so the whole view height is
        // reported.
        if (videoWidth <= 0 || videoHeight <= 0 || width <= 0) {
            return height;
        }
        // Example: a view 1080 wide and 800 high showing a 1920x1080 video gives fittedHeight =
        // 1080 * 1080 / 1920 = 607, so fit reports 607 and crop reports 800. The long cast keeps
        // the product from overflowing int.
        int fittedHeight = (int) ((long) width * videoHeight / videoWidth);
        return cropToFit ? Math.max(height, fittedHeight) : Math.min(height, fittedHeight);
    }

    // ---- playback ----

    public void play() {
        // Without a URL nothing is requested, and playRequested stays as it was.
        if (videoUrl == null) {
            return;
        }
        // The flag is set before the branches. While a player is still preparing neither branch
        // runs, and the prepared listener starts playback when it sees the flag.
        playRequested = true;
        if (player == null) {
            preparePlayer();
        } else if (prepared && !player.isPlaying()) {
            startPlaying();
        }
    }

    public void pause() {
        // Cleared even when nothing plays yet, which cancels a start that is still waiting for
        // preparation.
        playRequested = false;
        if (prepared && player.isPlaying()) {
            player.pause();
            stopCountingWatchedTime();
            publish(VideoState.Paused);
        }
    }

    /** Stops playback and releases the player; the next play starts from the beginning. */
    public void stop() {
        playRequested = false;
        // Stopped is published only when a player existed, so repeated stops emit it once.
        if (player != null) {
            release();
            publish(VideoState.Stopped);
        }
    }

    private void preparePlayer() {
        // The only caller, play(), arrives here with player null, so no earlier player is left
        // unreleased.
        player = new MediaPlayer();
        prepared = false;
        try {
            player.setDataSource(getContext(), android.net.Uri.parse(videoUrl));
        } catch (IOException | RuntimeException e) {
            // A URL that cannot be set as the data source ends here: the player is released, so
            // the next play() builds a new one, and Error is published.
            release();
            publish(VideoState.Error);
            return;
        }
        // If the texture is not available yet, onSurfaceTextureAvailable attaches the surface
        // later.
        if (surface != null) {
            player.setSurface(surface);
        }
        // Volume is set here because applyVolume does nothing while player is null.
        applyVolume();
        // Runs when prepareAsync finishes. The player's reported size replaces any size from
        // setVideoSize and triggers a new layout.
        player.setOnPreparedListener(mp -> {
            prepared = true;
            publish(VideoState.Prepared);
            if (mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0) {
                setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
            }
            if (durationCallback != null) {
                durationCallback.onDurationChanged(mp.getDuration());
            }
            // Starts only if playback is still wanted; a pause or stop during preparation has
            // cleared the flag.
            if (playRequested) {
                startPlaying();
            }
        });
        player.setOnCompletionListener(mp -> {
            if (durationCallback != null) {
                durationCallback.onProgress(100);
            }
            loopCount++;
            // Closes the watched-time stretch at every end. A loop opens a new stretch through
            // startPlaying, which also restarts the progress ticker.
            stopCountingWatchedTime();
            if (looping) {
                mp.seekTo(0);
                startPlaying();
            } else {
                playRequested = false;
                publish(VideoState.Stopped);
            }
        });
        player.setOnInfoListener((mp, what, extra) -> {
            // Only the buffering start and end events become states; returning false leaves every
            // event unclaimed.
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                publish(VideoState.Buffering);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                publish(VideoState.Buffered);
            }
            return false;
        });
        // Any playback error drops the player. Returning true marks the error as handled, so
        // MediaPlayer does not also call the completion listener.
        player.setOnErrorListener((mp, what, extra) -> {
            release();
            publish(VideoState.Error);
            return true;
        });
        publish(VideoState.Preparing);
        // The result arrives later through the prepared or error listener.
        player.prepareAsync();
    }

    private void startPlaying() {
        player.start();
        // Removing before posting keeps a single ticker chain even when start runs again while it
        // is already ticking.
        removeCallbacks(progressTicker);
        post(progressTicker);
        // A stretch is opened only when none is running, so a repeated start never loses the time
        // since the stretch began.
        if (playingSince < 0) {
            playingSince = SystemClock.uptimeMillis();
        }
        publish(VideoState.Playing);
    }

    private void stopCountingWatchedTime() {
        removeCallbacks(progressTicker);
        // Banks the running stretch and marks the view as not playing; it leaves the totals alone
        // when nothing runs.
        if (playingSince >= 0) {
            watchedMillis += SystemClock.uptimeMillis() - playingSince;
            playingSince = -1;
        }
    }

    private void applyVolume() {
        if (player != null) {
            // Silent when muted, or whenever auto play is on with without-sound set, however
            // playback was started; full volume otherwise.
            float volume = muted || (autoPlay && autoPlayWithoutSound) ? 0f : 1f;
            player.setVolume(volume, volume);
        }
    }

    private void release() {
        // Watched time is banked before the player goes. prepared is cleared even with no player,
        // so every prepared check fails until the next preparation.
        stopCountingWatchedTime();
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaving the window releases the player; playback resumes only after another play() or
        // setPageActive.
        stop();
    }

    // ---- surface ----

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // This side covers a player that was created before the texture became available.
        surface = new Surface(texture);
        if (player != null) {
            player.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // The player is detached before the surface is released so it never draws into a released
        // surface. Returning true lets the TextureView release the SurfaceTexture itself.
        if (player != null) {
            player.setSurface(null);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    // ---- size ----

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a fixed height, the view takes the video's aspect ratio.
        if (videoWidth > 0 && videoHeight > 0 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY
                && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // Applies only with a known video size, a height the parent does not fix and a width
            // with a real size. Example: width 1080 with a 1920x1080 video gives 1080 * 1080 /
            // 1920 = 607, and an AT_MOST height of 500 caps it to 500.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = (int) ((long) width * videoHeight / videoWidth);
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            // Made exact so FrameLayout measures the view at exactly this height.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The picture is sized by the fit or crop rule and centred.
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int pictureWidth = width;
        int pictureHeight = height;
        // Example: a 1080x500 view showing a 1920x1080 video. Fit uses min(0.5625, 0.463) = 0.463,
        // which gives an 889x500 picture. Crop uses 0.5625, which gives 1080x608.
        if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
            float scale = cropToFit ? Math.max(width / (float) videoWidth, height / (float) videoHeight)
                    : Math.min(width / (float) videoWidth, height / (float) videoHeight);
            pictureWidth = Math.round(videoWidth * scale);
            pictureHeight = Math.round(videoHeight * scale);
        }
        // The child gets exact sizes that can exceed the view when cropping, while the view keeps
        // the size measured by super.
        textureView.measure(MeasureSpec.makeMeasureSpec(pictureWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(pictureHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        // Centring: in the crop example a picture 608 high in a view 500 high gets top (500 - 608)
        // / 2 = -54, so equal parts lie above and below the view's bounds.
        int pictureLeft = (width - textureView.getMeasuredWidth()) / 2;
        int pictureTop = (height - textureView.getMeasuredHeight()) / 2;
        textureView.layout(pictureLeft, pictureTop, pictureLeft + textureView.getMeasuredWidth(),
                pictureTop + textureView.getMeasuredHeight());
    }
}
