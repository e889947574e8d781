/*
 * Shows one piece of media inside a frame, with each part created only when first needed: an image
 * view, and when autoplay is on, a muted video surface with a play indicator, plus an on-demand
 * load button and a download spinner. setOriginalSize feeds onMeasure, which sizes the frame to
 * the media's aspect ratio. setVideoUrl must run before the view is attached, because
 * onAttachedToWindow builds the player only when the video surface already exists.
 * onDetachedFromWindow releases the player, so the next attach builds a new one. setActive and
 * clicks start or pause the video and any animated image.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

import flipboard.app.flipping.FlipTransitions;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.cache.MeteredPage;
import flipboard.util.AutoplayVideoUtil;
import flipboard.util.ImageLoader;

/**
 * A view that shows an image and/or video along with an on-demand loading button and a download progress
 * indicator, which may not show all the time.
 *
 * The media is sized from its original dimensions set via setOriginalSize().
 */
public class FLMediaView extends FrameLayout implements View.OnClickListener, MeteredPage {

    private ImageView regularImageView;
    private android.view.TextureView playerView;
    /**
     * Parsed by setVideoUrl and read only when the player is built on attach; null when no URL was
     * given or after reset.
     */
    private Uri videoUri;
    private FLBusyView progressView;
    private FLChameleonImageView loadButton;
    /**
     * Image request held while the load button is showing; cleared once a click starts the load,
     * or by reset.
     */
    private ImageLoader.ImageRequest onDemandRequest;
    /**
     * Exists only between an attach that found a video surface and the next detach.
     */
    private SimpleExoPlayer player;
    private boolean active = false;
    private ImageView videoIndicator;
    private boolean attached;
    /**
     * Media dimensions in pixels from setOriginalSize; both must be positive for onMeasure to use
     * them, and reset sets them back to zero.
     */
    private int originalWidth;
    private int originalHeight;

    public FLMediaView(Context context) {
        super(context);
    }

    public FLMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLMediaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a positive original size (never set, or cleared by reset), FrameLayout's default
        // measuring is used instead.
        if (originalWidth > 0 && originalHeight > 0) {
            int w;
            int h;

            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
                // We know the width exactly, so derive the height from it unless that is exactly set too
                w = MeasureSpec.getSize(widthMeasureSpec);
                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                    h = MeasureSpec.getSize(heightMeasureSpec);
                } else {
                    // Height follows the width's ratio with integer division: width 600 exactly
                    // for a 1200x800 image gives 600*800/1200 = 400, and an AT_MOST height of 300
                    // then caps it to 300, which no longer keeps the ratio.
                    h = (w * originalHeight) / originalWidth;
                    if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                        h = Math.min(h, MeasureSpec.getSize(heightMeasureSpec));
                    }
                }
            } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                // Height is exactly set, we might have to adjust the width accordingly
                h = MeasureSpec.getSize(heightMeasureSpec);
                // Same ratio the other way: an exact height of 300 for a 1200x800 image gives
                // 300*1200/800 = 450, then capped by an AT_MOST width.
                w = (h * originalWidth) / originalHeight;
                if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                    w = Math.min(w, MeasureSpec.getSize(widthMeasureSpec));
                }
            } else {
                // Neither width nor height are exactly set. Take the best we can
                w = originalWidth;
                // With no exact side, the media's own pixel size is used and each side is capped
                // separately by its AT_MOST limit, so the ratio may change.
                if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                    w = Math.min(w, MeasureSpec.getSize(widthMeasureSpec));
                }
                h = originalHeight;
                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                    h = Math.min(h, MeasureSpec.getSize(heightMeasureSpec));
                }
            }

            // We have decided on the width and height that would be best. Have the content honor that
            if (regularImageView != null) {
                // The image is forced to fill the chosen box exactly, so its scale type decides
                // how a changed ratio is cropped or fitted.
                regularImageView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            }
            if (playerView != null) {
                // The video surface is only bounded by the box and may come out smaller than it.
                playerView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
            }
            if (videoIndicator != null) {
                // The indicator fills the whole box; its CENTER scale type keeps the icon in the
                // middle.
                videoIndicator.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            }
            if (progressView != null) {
                // Spinner and load button get the parent's own specs rather than the computed box,
                // so they keep their fixed or wrap-content sizes.
                measureChild(progressView, widthMeasureSpec, heightMeasureSpec);
            }
            if (loadButton != null) {
                measureChild(loadButton, widthMeasureSpec, heightMeasureSpec);
            }
            setMeasuredDimension(w, h);
        } else {
            // We know nothing about the media so just use the defaults
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setImageResource(int resId) {
        getRegularImageView().setImageResource(resId);
    }

    public void setDrawable(Drawable drawable) {
        getRegularImageView().setImageDrawable(drawable);
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        getRegularImageView().setScaleType(scaleType);
    }

    /**
     * Only stores the size; it takes effect on the next measure pass.
     */
    public final void setOriginalSize(int originalWidth, int originalHeight) {
        this.originalWidth = originalWidth;
        this.originalHeight = originalHeight;
    }

    /**
     * Returns the view to an empty state for reuse: clears the image, hides the video surface,
     * spinner and load button, and drops the URI, pending request and size. The player and the
     * video indicator are left as they are.
     */
    public final void reset() {
        if (regularImageView != null) {
            regularImageView.setImageDrawable(null);
        }

        if (playerView != null) {
            playerView.setVisibility(View.GONE);
        }

        videoUri = null;

        if (progressView != null) {
            progressView.setVisibility(View.INVISIBLE);
        }

        onDemandRequest = null;
        if (loadButton != null) {
            loadButton.setVisibility(View.INVISIBLE);
        }

        originalWidth = 0;
        originalHeight = 0;
    }

    /**
     * Shows the image with the given resource id.
     * @param resId the Id of the image to use.
     */
    public void setBitmap(int resId) {
        getRegularImageView().setImageResource(resId);
    }

    public void setBitmap(Bitmap bitmap) {
        getRegularImageView().setImageBitmap(bitmap);
    }

    /**
     * Creates the image view on first use with CENTER_CROP, which setScaleType can later replace.
     * Children draw in the order they are added, so any view created later stacks above it.
     */
    public ImageView getRegularImageView() {
        if (regularImageView == null) {
            regularImageView = new ImageView(getContext());
            regularImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(regularImageView);
        }
        return regularImageView;
    }

    /**
     * Stores the URL for the player. This also creates the player view and the play indicator,
     * but only when autoplay is enabled and they don't exist yet.
     */
    public void setVideoUrl(String videoUrl) {
        // A null URL clears the URI, but the views below can still be created.
        videoUri = videoUrl != null ? Uri.parse(videoUrl) : null;
        boolean autoplayVideoEnabled = AutoplayVideoUtil.isAutoplayEnabled();
        // The playerView null check stops repeat calls from adding a second surface and indicator.
        // With autoplay off nothing is created, so no player is built on attach.
        if (autoplayVideoEnabled && playerView == null) {
            playerView = new android.view.TextureView(getContext());
            playerView.setOpaque(true);
            addView(playerView);

            videoIndicator = new ImageView(getContext());
            videoIndicator.setImageDrawable(getResources().getDrawable(R.drawable.video_indicator));
            videoIndicator.setScaleType(ImageView.ScaleType.CENTER);
            // Hidden until setActive pauses an existing player; clicks on it reach onClick.
            videoIndicator.setVisibility(GONE);
            videoIndicator.setClickable(true);
            videoIndicator.setOnClickListener(this);

            // Requested as a 64dp square, though onMeasure gives it the full media box whenever an
            // original size is set.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DisplayUtil.dpToPx(64.0F, getContext()),
                    DisplayUtil.dpToPx(64.0F, getContext()));
            layoutParams.gravity = Gravity.CENTER;
            addView(videoIndicator, layoutParams);
        }
    }

    @Override
    public void setForeground(Drawable drawable) {
        super.setForeground(drawable);
    }

    @Override
    public final boolean setActive(boolean active) {
        // The flag is stored even when there is nothing to animate or play, and it is returned
        // unchanged.
        this.active = active;
        // Animated images run only while the view is active.
        if (regularImageView != null && regularImageView.getDrawable() instanceof Animatable) {
            Animatable animatable = (Animatable) regularImageView.getDrawable();
            if (active) {
                animatable.start();
            } else {
                animatable.stop();
            }
        }

        // A player exists only when setVideoUrl created the indicator together with the surface,
        // so videoIndicator is non-null here.
        if (player != null) {
            boolean autoplayVideoEnabled = AutoplayVideoUtil.isAutoplayEnabled();
            // With autoplay off, even an active view stays paused and shows the indicator for
            // tap-to-play.
            if (autoplayVideoEnabled && active) {
                videoIndicator.setVisibility(GONE);
                player.setPlayWhenReady(true);
            } else {
                player.setPlayWhenReady(false);
                videoIndicator.setVisibility(VISIBLE);
            }
        }
        return active;
    }

    public final boolean isActive() {
        return active;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;

        // If the image is animated, stop the animation whenever a flip starts
        final ImageView regularImage = regularImageView;
        // Wired only when the drawable is already animated at attach time. The callback reads
        // whatever drawable the image view holds when a flip starts and checks Animatable again,
        // because that drawable may have been replaced. bindView ends the subscription when this
        // view detaches, and each attach makes a new one.
        if (attached && regularImage != null && regularImage.getDrawable() instanceof Animatable) {
            FlipTransitions.events().filter(new rx.functions.Func1() {
                @Override
                public final Object call(Object event) {
                    return ((FlipTransitions.Event) event).type == FlipTransitions.EventType.FLIP_STARTED;
                }
            }).subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).doOnNext(new rx.functions.Action1() {
                @Override
                public final void call(Object event) {
                    Drawable drawable = regularImage.getDrawable();
                    if (drawable instanceof Animatable) {
                        ((Animatable) drawable).stop();
                    }
                }
            }).compose(com.trello.rxlifecycle.android.RxLifecycleAndroid.bindView(this)).subscribe();
        }

        // Set up the muted video player for the player view
        if (player == null && playerView != null) {
            // Built on every attach that finds a surface and no player, because detach releases
            // the player.
            Context context = getContext();
            Handler mainHandler = new Handler();
            com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(context);
            player = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).setLoadControl(new com.google.android.exoplayer2.DefaultLoadControl()).build();
            player.setVideoTextureView(playerView);
            // Volume zero keeps autoplayed video silent.
            player.setVolume(0.0F);
            // Only the first part of the parsed user agent is sent with the HTTP requests.
            String userAgent = (String) DisplayUtil.parseUserAgent(FlipboardManager.getInstance().userAgent).first;
            com.google.android.exoplayer2.source.MediaSource mediaSource = new com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(
                    new com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory(userAgent), new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory()).createMediaSource(videoUri);
            // Prepared with the position reset to the start; playback waits until setActive or a
            // click sets play-when-ready.
            player.prepare(mediaSource, true, false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releasing on detach frees the player's resources; a later attach prepares a fresh
        // player, so playback starts again from the beginning.
        releasePlayer();
    }

    /**
     * Nulling the field lets onAttachedToWindow build a new player and makes a second call do
     * nothing.
     */
    private synchronized void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void setDownloadProgress(float percent) {
        // Values in [0, 1) create and update the spinner. Values of 1 or more, or below 0, only
        // hide the spinner if it exists: 0.4 updates it, 1.0 hides it.
        if (percent >= 0 && percent < 1) {
            getProgressView().setProgressPercent(percent);
        } else {
            if (progressView != null) {
                progressView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private FLBusyView getProgressView() {
        if (progressView == null) {
            // Created on the first in-range progress value, centered at the toolbar busy-view
            // size.
            progressView = new FLBusyView(getContext(), null, android.R.style.Widget_Holo_Light_ProgressBar_Large);
            int size = getResources().getDimensionPixelSize(R.dimen.fltoolbar_busyview_size);
            progressView.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
            addView(progressView);
        }
        return progressView;
    }

    private View getLoadButton() {
        if (loadButton == null) {
            // Created on the first on-demand request, centered at its natural size, and sends its
            // clicks to onClick.
            loadButton = new FLChameleonImageView(getContext());
            loadButton.setImageResource(R.drawable.icon_download);
            loadButton.setTintColors(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.white),
                    android.support.v4.content.ContextCompat.getColor(getContext(), R.color.gray_light));
            loadButton.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            loadButton.setOnClickListener(this);
            addView(loadButton);
        }
        return loadButton;
    }

    /**
     * Keeps the request until the button is clicked; the image is not loaded before then.
     */
    public void setOnDemandImageUrl(ImageLoader.ImageRequest request) {
        onDemandRequest = request;
        getLoadButton().setVisibility(VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // One listener serves both the indicator and the load button, and it decides by state
        // rather than by v: a visible indicator means the video is paused.
        if (videoIndicator != null && videoIndicator.getVisibility() == VISIBLE) {
            player.setPlayWhenReady(true);
            // The fade ends by hiding the indicator and restoring full alpha, so a later
            // setVisibility(VISIBLE) from setActive shows it opaque again.
            videoIndicator.animate().alpha(0f).withEndAction(new Runnable() {
                @Override
                public void run() {
                    videoIndicator.setVisibility(INVISIBLE);
                    videoIndicator.setAlpha(1f);
                }
            });
        }

        // The request is loaded into this view once, then dropped and the button hidden, so repeat
        // clicks do nothing more here.
        if (onDemandRequest != null) {
            onDemandRequest.forceLoad();
            onDemandRequest.intoMediaView(this);
            getLoadButton().setVisibility(INVISIBLE);
            onDemandRequest = null;
        }
    }
}
