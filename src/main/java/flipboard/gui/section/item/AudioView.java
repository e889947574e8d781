/*
 * Shows one audio feed item as a full-bleed card: title, formatted duration, source name with an
 * optional service icon, an action bar, and a play/pause overlay drawn over a blurred, darkened
 * copy of the item image used as the background. onFinishInflate looks up the child views, and
 * bind then fills them from a FeedItem and Section. Playback changes reach the view in two ways:
 * as audio-player observer events, registered only while attached to a window, and through
 * updatePlaybackState. Both keep playState and the overlay icon in step. A tap on the overlay
 * starts, pauses or stops playback according to playState.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import flipboard.activities.SectionActivity;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.ItemActionBar;
import flipboard.gui.section.SectionCoverUtil;
import flipboard.gui.section.SectionView;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.app.R;
import flipboard.service.ConfigServiceRegistry;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.audio.AudioManager2;
import flipboard.toolbox.ColorUtils;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.EventListener;
import flipboard.toolbox.events.BaseSubscriber;
import flipboard.util.ImageLoader;
import flipboard.util.Logger2;

public class AudioView extends LinearLayout implements SectionItem, EventListener {
    /**
     * Shares the audio player's logger, so messages from this view appear alongside the player's
     * own.
     */
    public static Logger2 logger = AudioManager2.log;
    public ImageView playOverlay;
    private final FlipboardManager flipboardService;
    public FLMediaView mediaView;
    ViewGroup centerContainer;
    FLBusyView busyView;
    AudioManager2 audioService;
    FeedItem item;
    Section section;
    /**
     * Mirrors what the overlay currently shows (IDLE, PLAYING or BUFFERING) and is the only input
     * the overlay click handler uses to choose between play, pause and stop.
     */
    AudioManager2.PlayState playState;
    private FLTextView titleView;
    private FLTextView durationView;
    private FLTextView subtitleView;
    private ImageView serviceIconView;
    private ItemActionBar actionBar;
    private LinearLayout contentContainer;
    /**
     * Screen height minus vertical padding, computed once on the first non-flipping measure and
     * reused afterwards; zero means not yet computed.
     */
    private int cachedHeight;
    /**
     * When true, onMeasure keeps the default measurement, and bind installs the overlay click
     * handler; setFlippingUI must therefore run before bind for taps to work.
     */
    private boolean flipping;

    /**
     * Observer callback from the audio player; the first argument is cast to AudioManager2, so any
     * other sender would throw a ClassCastException.
     */
    @Override
    public final void onEvent(Object obj, Object obj2, Object obj3) {
        final AudioManager2 audio = (AudioManager2) obj;
        // The notification can arrive off the main thread, so the view is changed only inside a
        // runnable posted to the UI thread.
        this.flipboardService.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (AudioView.this.playOverlay != null) {
                    boolean equals = AudioView.this.item.equals(audio.getCurrentFeedItem());
                    // Pause is shown only when this view's item is the player's current item and
                    // it is playing; every other case, including a different item playing, shows
                    // play and resets playState to IDLE.
                    final int i = (equals && audio.isPlaying()) ? 1 : 0;
                    AudioView.this.playOverlay.setImageResource(i != 0 ? R.drawable.audio_pause_button_inverted : R.drawable.audio_play_button_inverted);
                    if (i != 0) {
                        AudioView.this.playState = AudioManager2.PlayState.PLAYING;
                    } else {
                        AudioView.this.playState = AudioManager2.PlayState.IDLE;
                    }
                }
            }
        });
    }

    /**
     * Each constructor sets the same defaults: the manager singleton, IDLE play state and not
     * flipping.
     */
    public AudioView(Context context) {
        super(context);
        this.flipboardService = FlipboardManager.getInstance();
        this.playState = AudioManager2.PlayState.IDLE;
        this.flipping = false;
    }

    public AudioView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.flipboardService = FlipboardManager.getInstance();
        this.playState = AudioManager2.PlayState.IDLE;
        this.flipping = false;
    }

    public AudioView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        this.flipboardService = FlipboardManager.getInstance();
        this.playState = AudioManager2.PlayState.IDLE;
        this.flipping = false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.titleView = (FLTextView) findViewById(R.id.item_title);
        this.durationView = (FLTextView) findViewById(R.id.item_duration);
        this.subtitleView = (FLTextView) findViewById(R.id.item_subtitle);
        this.serviceIconView = (ImageView) findViewById(R.id.item_service_icon);
        this.mediaView = (FLMediaView) findViewById(R.id.item_image);
        this.actionBar = (ItemActionBar) findViewById(R.id.item_action_bar);
        this.playOverlay = (ImageView) findViewById(R.id.item_play_overlay);
        this.centerContainer = (ViewGroup) findViewById(R.id.audio_item_center_container);
        this.contentContainer = (LinearLayout) findViewById(R.id.content_container);
        this.audioService = this.flipboardService.getAudioPlayer();
    }

    @Override
    public final void bind(Section section, FeedItem feedItem) {
        this.section = section;
        this.item = feedItem;
        this.titleView.setText(feedItem.getTitle());
        // formatElapsedTime turns seconds into "MM:SS", for example 95 gives "01:35". A duration
        // under one second formats to "00:00", and in that case the duration label is hidden.
        if (!DateUtils.formatElapsedTime((int) feedItem.getDuration()).toString().equals("00:00")) {
            this.durationView.setText(DateUtils.formatElapsedTime((int) feedItem.getDuration()));
            this.durationView.setVisibility(View.VISIBLE);
        } else {
            this.durationView.setVisibility(View.GONE);
        }
        final Context context = getContext();
        // Solid black shows until the blurred image arrives, and stays if there is no image or the
        // blur fails.
        setBackgroundColor(ContextCompat.getColor(context, R.color.true_black));
        Image availableImage = feedItem.getAvailableImage();
        if (availableImage != null) {
            // The image loads into mediaView, the blur runs on the computation scheduler, and the
            // result returns to the main thread; bindView ties the subscription to this view's
            // lifecycle so results are dropped after detach.
            ImageLoader.newRequest(context).load(availableImage).intoObservable(this.mediaView).observeOn(rx.schedulers.Schedulers.computation()).map(new rx.functions.Func1() {
                @Override
                public final Object call(Object obj) {
                    // Draws the drawable that was just loaded into mediaView onto a fresh
                    // ARGB_8888 bitmap of its intrinsic size, which gives the blur a plain bitmap
                    // to read.
                    Drawable drawable = AudioView.this.mediaView.getRegularImageView().getDrawable();
                    Bitmap createBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    drawable.draw(new Canvas(createBitmap));
                    Bitmap blurred = SectionCoverUtil.blurBitmap(context, createBitmap);
                    BitmapDrawable bitmapDrawable = null;
                    // A null blur result passes through as a null drawable, and onNext then leaves
                    // the black background in place.
                    if (blurred != null) {
                        bitmapDrawable = new BitmapDrawable(AudioView.this.getResources(), blurred);
                        bitmapDrawable.setColorFilter(ContextCompat.getColor(context, R.color.image_foreground_darkening), PorterDuff.Mode.DARKEN);
                    }
                    return bitmapDrawable;
                }
            }).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).compose(com.trello.rxlifecycle.android.RxLifecycleAndroid.bindView(this)).subscribe(new BaseSubscriber<BitmapDrawable>() {
                @Override
                public final void onNext(BitmapDrawable bitmapDrawable) {
                    if (bitmapDrawable != null) {
                        AudioView.this.setBackground(bitmapDrawable);
                    }
                }

                @Override
                public final void onError(Throwable th) {
                    // A load or blur failure only logs, so the card keeps its black background.
                    AudioView.logger.error("onDownloadFailed, no bitmap to blur with.");
                }
            });
        }
        // With no source name, the subtitle is hidden and the service icon visibility is left as
        // it was.
        String sourceName = SectionCoverUtil.getSourceName(feedItem);
        if (sourceName != null) {
            this.subtitleView.setText(sourceName);
            this.subtitleView.setVisibility(View.VISIBLE);
            FlipboardManager manager = FlipboardManager.getInstance();
            String sourceDomain = feedItem.getSourceDomain();
            ConfigService configService;
            // The domain is looked up in the registry's domain map; a null domain logs a warning
            // and is treated the same as an unknown domain.
            if (sourceDomain == null) {
                manager.log.warn("null service provided for getConfigServiceFromDomain");
                configService = null;
            } else {
                configService = (ConfigService) ConfigServiceRegistry.getServicesByDomain().get(sourceDomain);
            }
            // Only a service whose id is "soundcloud" gets its icon shown; any other service, or
            // none, hides the icon.
            if (configService != null && "soundcloud".equals(configService.id)) {
                this.serviceIconView.setVisibility(View.VISIBLE);
                ImageLoader.newRequest(context).load(configService.getIcon()).into(this.serviceIconView);
            } else {
                this.serviceIconView.setVisibility(View.GONE);
            }
        } else {
            this.subtitleView.setVisibility(View.GONE);
        }
        this.actionBar.setInverted(true);
        this.actionBar.bind(section, feedItem);
        AudioManager2 audioPlayer = this.flipboardService.getAudioPlayer();
        // Same rule as in onEvent: pause only if this exact item is current and playing.
        boolean z = feedItem.equals(audioPlayer.getCurrentFeedItem()) && audioPlayer.isPlaying();
        this.playOverlay.setImageResource(z ? R.drawable.audio_pause_button_inverted : R.drawable.audio_play_button_inverted);
        this.playState = z ? AudioManager2.PlayState.PLAYING : AudioManager2.PlayState.IDLE;
        if (this.flipping) {
            this.playOverlay.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View view) {
                    if (AudioView.this.audioService != null) {
                        String str;
                        // BUFFERING stops, PLAYING pauses, and IDLE or any other state starts this
                        // item and records the play for the section. The chosen branch name is
                        // then logged.
                        switch (AudioView.this.playState) {
                            case BUFFERING:
                                str = "Buffering";
                                AudioView.this.audioService.stop("bufferingFromTimeline");
                                break;
                            case PLAYING:
                                str = "playing";
                                AudioView.this.audioService.pause("pauseFromTimeline");
                                break;
                            default:
                                str = "other";
                                AudioView.this.audioService.play(AudioView.this.item, AudioView.this.section, "playFromTimeline");
                                AudioManager2 player = AudioView.this.audioService;
                                AudioManager2.recordPlay(AudioView.this.item, AudioView.this.section);
                                break;
                        }
                        AudioView.logger.info(str, new Object[0]);
                        // The section view is looked up only when the context is a SectionActivity
                        // with a fragment; nothing is done with it here.
                        if (AudioView.this.getContext() instanceof SectionActivity) {
                            SectionActivity sectionActivity = (SectionActivity) AudioView.this.getContext();
                            if (sectionActivity.sectionFragment != null) {
                                SectionView sectionView = sectionActivity.sectionFragment.sectionView;
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public FeedItem getItem() {
        return this.item;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Only index 0 maps to an action bar view; any other index leaves listeners unchanged.
     */
    @Override
    public final void setActionClickListener(int i, OnClickListener onClickListener) {
        View view = null;
        switch (i) {
            case 0:
                view = this.actionBar.getActionView(i);
                break;
        }
        if (view != null) {
            view.setOnClickListener(onClickListener);
        }
    }

    @Override
    public final boolean isFlippable(int i) {
        return false;
    }

    @Override
    public final boolean isFullBleed() {
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.flipboardService.getAudioPlayer().addObserver(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.flipboardService.getAudioPlayer().removeObserver(this);
    }

    /**
     * Sets flipping to true whatever the argument. The argument only chooses the top padding:
     * action-bar height on a phone when true, otherwise zero.
     */
    public final void setFlippingUI(boolean z) {
        this.flipping = true;
        int i = (z && FlipboardManager.getInstance().isPhone()) ? getResources().getDimensionPixelSize(R.dimen.action_bar_height) : 0;
        setPadding(0, i, 0, 0);
    }

    /**
     * The update is posted through the manager, so callers may invoke it from any thread.
     */
    public final void updatePlaybackState(final AudioManager2.PlayState playState, final FeedItem feedItem) {
        this.flipboardService.post(new Runnable() {
            @Override
            public final void run() {
                // An event for a null item, an item without an id, or a different item resets this
                // view to idle. Items are matched by id rather than by equals.
                if (feedItem == null || feedItem.getId() == null || !feedItem.getId().equals(AudioView.this.item.getId())) {
                    AudioView.this.resetPlaybackUi();
                    return;
                }
                switch (playState) {
                    case PLAYING:
                        // The spinner exists only after a first BUFFERING event, so it is
                        // null-checked before it is hidden.
                        if (AudioView.this.busyView != null) {
                            AudioView.this.busyView.setVisibility(View.INVISIBLE);
                        }
                        AudioView.this.playOverlay.setImageResource(R.drawable.audio_pause_button_inverted);
                        AudioView.this.playState = AudioManager2.PlayState.PLAYING;
                        return;
                    case IDLE:
                        AudioView.this.resetPlaybackUi();
                        return;
                    case BUFFERING:
                        // The spinner is created lazily on first buffering and reused afterwards,
                        // so only one is ever added to the center container.
                        if (AudioView.this.busyView == null) {
                            AudioView.this.busyView = new FLBusyView(AudioView.this.getContext());
                            // -1 is the colour int for opaque white, which tints the spinner to
                            // match the inverted overlay.
                            AudioView.this.busyView.getIndeterminateDrawable().setColorFilter(ColorUtils.createColorFilter(-1));
                            int dimensionPixelSize = AudioView.this.getResources().getDimensionPixelSize(R.dimen.audio_spinner_size);
                            // Gravity 17 is CENTER, placing the square spinner of
                            // audio_spinner_size in the middle of the center container.
                            AudioView.this.centerContainer.addView(AudioView.this.busyView, new FrameLayout.LayoutParams(dimensionPixelSize, dimensionPixelSize, 17));
                        }
                        AudioView.this.busyView.setVisibility(View.VISIBLE);
                        AudioView.this.playOverlay.setImageResource(R.drawable.audio_empty_button_inverted);
                        AudioView.this.playState = AudioManager2.PlayState.BUFFERING;
                        return;
                    default:
                        return;
                }
            }
        });
    }

    /**
     * Shows play, hides the spinner if any, and sets IDLE; the icon is reset only when leaving a
     * non-idle state, since an idle overlay already shows play.
     */
    final void resetPlaybackUi() {
        if (this.playState != AudioManager2.PlayState.IDLE) {
            this.playOverlay.setImageResource(R.drawable.audio_play_button_inverted);
        }
        if (this.busyView != null) {
            this.busyView.setVisibility(View.INVISIBLE);
        }
        this.playState = AudioManager2.PlayState.IDLE;
    }

    @Override
    protected void onMeasure(int i, int i2) {
        super.onMeasure(i, i2);
        if (!this.flipping) {
            if (this.cachedHeight == 0) {
                this.cachedHeight = DisplayUtil.getScreenHeight(getContext()) - getPaddingTop() - getPaddingBottom();
            }
            int measuredHeight = this.actionBar.getMeasuredHeight() + this.contentContainer.getMeasuredHeight();
            float f = ((float) measuredHeight) / ((float) this.cachedHeight);
            // Content that already fills most of the screen is stretched to the full height
            boolean z = measuredHeight <= this.cachedHeight && ((double) f) >= 0.7d;
            if (z) {
                measuredHeight = this.cachedHeight;
            }
            setMeasuredDimension(getMeasuredWidth(), measuredHeight);
        }
    }
}
