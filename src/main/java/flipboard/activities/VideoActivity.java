/*
 * Plays one video full screen with a custom control bar, fires ad tracking calls and a playback
 * usage event, and hands its final position back to whatever launched it. onCreate reads the URL,
 * section, feed item and ad tracking state from the intent. Every onStart calls startPlayback,
 * which builds the video view, the controls and an optional ad label, and requests audio focus.
 * MediaPlayer callbacks then drive layout, the loading dialog and completion or error; both
 * completion and error end in dismiss, which logs usage and finishes. finish returns the current
 * position and the fired-impression flags as the activity result, under the same keys this
 * activity reads from its intent.
 */
package flipboard.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import flipboard.gui.FLTextView;
import flipboard.gui.board.AdMetricsTracker;
import flipboard.gui.video.LoadingDialog;
import flipboard.gui.section.SectionKey;
import flipboard.gui.section.SectionViewUsageTracker;
import flipboard.io.NetworkAvailable;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.model.Vast;
import flipboard.app.R;
import flipboard.service.AdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.ItemPreloader;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.events.ReferralSource;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Logger2;
import flipboard.video.VastKt;

public class VideoActivity extends DetailBaseActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, View.OnClickListener {
    private static final Logger2 log = Logger2.getLogger("video");
    private String articleUrl;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    /**
     * Ad metric values from the intent. When null, the watched-time impression in finish and the
     * resume impression in play are skipped.
     */
    AdMetricValues impressionValues;
    private boolean isPortrait;
    flipboard.video.VideoController controls;
    /**
     * Position for the next startPlayback to seek to, with -1 meaning none. It is set from the
     * intent, when state is saved and before a call-to-action click, and it takes priority over
     * the intent's vast_seek_to.
     */
    int resumePosition;
    private String sectionId;
    /**
     * Set only when startPlayback finishes without throwing. onResume closes the activity on a
     * later resume if it is still false.
     */
    private boolean setupDone;
    /**
     * Set when playback starts in onPrepared; logUsage reports the time elapsed since then.
     */
    private long startTime;
    flipboard.gui.VideoView videoView;
    private String videoType;
    private String videoUrl;
    private View vastLabel;
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Lets onResume skip the setupDone check on the very first resume only.
     */
    private boolean firstResume = true;
    /**
     * True once onPrepared has run with a video view; only then does finish log the watched-time
     * impression.
     */
    private boolean prepared = false;
    /**
     * Five flags passed to AdMetricsTracker on every progress and completion callback. onCreate
     * replaces them with the intent's array when one is present, and finish returns them, so they
     * carry across launches.
     */
    boolean[] firedImpressions = new boolean[5];
    private LoadingDialog loadingDialog;
    FeedItem item;
    Vast vast = null;
    Ad flintAd = null;
    /**
     * Keeps logUsage to one event per prepared playback; onPrepared clears it.
     */
    private boolean usageLogged = false;
    /**
     * Stays -1 until the outcome is known. onCompletion sets 100 and onError sets 0; otherwise
     * logUsage derives it from the playback position.
     */
    private int successPercent = -1;
    private String navFrom;
    /**
     * Taken from the intent; it turns on item enter logging in onCreate and item viewed logging in
     * onDestroy.
     */
    private boolean logUsage = false;
    /**
     * Duration from the prepared player. Zero makes logUsage report 0 percent instead of dividing.
     */
    private int duration = 0;
    /**
     * Forwarded to every ad tracking and impression call.
     */
    boolean openedFromBriefing = false;

    @Override // android.app.Activity
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.backGestureEnabled = false;
        this.videoUrl = getIntent().getExtras().getString("video_url");
        this.videoType = getIntent().getExtras().getString("video_type");
        this.isPortrait = getIntent().getExtras().getBoolean("extra_is_portrait", false);
        this.resumePosition = getIntent().getExtras().getInt("vast_resume_position", -1);
        this.sectionId = getIntent().getExtras().getString("extra_section_id");
        this.openedFromBriefing = getIntent().getBooleanExtra("opened_from_briefing", this.openedFromBriefing);
        if (this.sectionId != null) {
            this.section = FlipboardManager.getInstance().getUser().findSection(this.sectionId);
        }
        if (this.videoUrl == null) {
            log.error("No URL given");
            finish();
        }
        String itemId = getIntent().getExtras().getString("video_item_id");
        // The item is found only when both an item id and a section resolved from sectionId exist.
        // Otherwise item, vast and flintAd stay null, no ad label is built, and tracking calls
        // receive null VAST data.
        if (itemId != null && this.section != null) {
            this.item = this.section.findItemById(itemId);
            this.item = ItemPreloader.resolveActivityTarget(this.item);
        }
        if (this.item != null) {
            this.vast = this.item.getVAST();
            this.flintAd = this.item.getFlintAd();
        }
        this.impressionValues = (AdMetricValues) getIntent().getExtras().getParcelable("impressionValues");
        this.firedImpressions = getIntent().getExtras().getBooleanArray("video_fired_imp");
        // A launcher that sends no array gets fresh flags that are all false.
        if (this.firedImpressions == null) {
            this.firedImpressions = new boolean[5];
        }
        this.articleUrl = getIntent().getExtras().getString("article_url");
        this.navFrom = getIntent().getExtras().getString("flipboard_nav_from");
        this.logUsage = getIntent().getExtras().getBoolean("log_usage", false);
        if (this.logUsage) {
            DetailActivity.logItemEnter(this.item, this.section, this.navFrom);
        }
    }

    @Override
    public final void lockLandscape() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (!this.service.isReportBugEnabled() && this.controls != null && this.resumed && !isFinishing()) {
            this.controls.show();
        }
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public void onCompletion(MediaPlayer mp) {
        AudioManager mgr = (AudioManager) getSystemService("audio");
        if (!(mgr == null || this.audioFocusListener == null)) {
            mgr.abandonAudioFocus(this.audioFocusListener);
        }
        AdMetricsTracker.fireQuartileTrackers(100, this.impressionValues, VastKt.getTrackingEvents(this.vast), this.firedImpressions, true, this.openedFromBriefing);
        this.successPercent = 100;
        dismiss();
    }

    @Override // android.media.MediaPlayer.OnErrorListener
    public boolean onError(MediaPlayer mp, int what, int extra) {
        log.error("Error playing video ad: %d, %d", Integer.valueOf(what), Integer.valueOf(extra));
        // A zero here stops logUsage from computing success out of the playback position.
        this.successPercent = 0;
        dismiss();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override // android.media.MediaPlayer.OnPreparedListener
    public void onPrepared(MediaPlayer mp) {
        this.videoHeight = mp.getVideoHeight();
        this.videoWidth = mp.getVideoWidth();
        this.duration = mp.getDuration();
        mp.setOnVideoSizeChangedListener(this);
        mp.setScreenOnWhilePlaying(true);
        if (this.videoView != null) {
            int mode = getOrientationMode();
            this.videoView.setVideoLayout(this.videoWidth, this.videoHeight, mode);
            setControlsVisibility(mode);
            this.controls.setEnabled(true);
            this.usageLogged = false;
            this.startTime = System.currentTimeMillis();
            this.videoView.start();
            this.controls.show();
            // The dialog closes here only if both dimensions are positive. Otherwise
            // onVideoSizeChanged closes it once a real size arrives.
            if (!(this.videoHeight <= 0 || this.videoWidth <= 0 || this.loadingDialog == null)) {
                this.loadingDialog.dismiss();
                this.loadingDialog = null;
            }
            this.prepared = true;
        }
    }

    @Override // android.media.MediaPlayer.OnVideoSizeChangedListener
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        this.videoHeight = height;
        this.videoWidth = width;
        if (!(this.videoHeight <= 0 || this.videoWidth <= 0 || this.loadingDialog == null)) {
            this.loadingDialog.dismiss();
            this.loadingDialog = null;
        }
        int mode = getOrientationMode();
        this.videoView.setVideoLayout(width, height, mode);
        setControlsVisibility(mode);
    }

    private void setControlsVisibility(int mode) {
        // Shows the ad label only in mode 1 (taller than wide); landscape and square displays hide
        // it.
        if (this.vastLabel != null) {
            if (mode == 1) {
                this.vastLabel.setVisibility(View.VISIBLE);
            } else {
                this.vastLabel.setVisibility(View.GONE);
            }
        }
    }

    private void dismiss() {
        usageLog.debug("VideoActivity dismiss", new Object[0]);
        // Usage is logged before finish, while the video view still holds its position.
        logUsage();
        finish();
    }

    @Override // android.app.Activity
    public void finish() {
        if (this.prepared && this.impressionValues != null) {
            long totalWatchedTime = this.videoView.getTotalWatchedTime();
            AdManager.logImpressionAt(this.impressionValues.getPlayback_duration(), totalWatchedTime, null, this.openedFromBriefing);
        }
        Intent data = new Intent();
        long activeTimeWithPause = this.activeTime;
        if (this.resumeTime > 0) {
            activeTimeWithPause += System.currentTimeMillis() - this.resumeTime;
        }
        if (this.section != null) {
            SectionViewUsageTracker.eventBus.emit(new SectionKey(this.section.tocSection.getRemoteid(), activeTimeWithPause));
        }
        if (this.videoView != null) {
            // Uses the same key that startPlayback reads, so sending it back in a later intent
            // resumes playback from this point.
            data.putExtra("vast_seek_to", this.videoView.getCurrentPosition());
        }
        data.putExtra("video_fired_imp", this.firedImpressions);
        setResult(3, data);
        super.finish();
        // Replaces the exit animation with a fade out.
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override // android.app.Activity
    public void onStart() {
        usageLog.debug("VideoActivity onStart", new Object[0]);
        super.onStart();
        startPlayback(Uri.parse(this.videoUrl));
    }

    @Override // android.app.Activity
    protected void onResume() {
        usageLog.debug("VideoActivity onResume", new Object[0]);
        super.onResume();
        // On a later resume, setupDone still being false means startPlayback threw, so the
        // activity closes instead of showing a half-built player.
        if (!this.firstResume && !this.setupDone) {
            finish();
        }
        this.firstResume = false;
        // Forces full screen on every resume by clearing the flag that keeps the status bar
        // visible.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Builds the player UI from scratch: the content view, a video view centered vertically,
     * controls aligned to the video, and the ad label below it. Any exception is logged and leaves
     * setupDone false instead of crashing.
     */
    final void startPlayback(Uri uri) {
        if (this.isPortrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        // The dialog stays up until a positive video size is known.
        this.loadingDialog = new LoadingDialog();
        this.loadingDialog.show(this, "loading");
        try {
            setContentView(R.layout.video_landscape);
            RelativeLayout layoutContainer = (RelativeLayout) findViewById(R.id.video_landscape_layout);
            layoutContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.true_black));
            // MATCH_PARENT on both axes, with rule 15 centering the video vertically.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
            params.addRule(15);
            this.videoView = new flipboard.gui.VideoView(this, new flipboard.gui.VideoView.OnTapListener() {
                @Override // flipboard.gui.VideoView.OnTapListener
                public final void onTap() {
                    if (VideoActivity.this.resumed && !VideoActivity.this.isFinishing()) {
                        if (VideoActivity.this.controls.isShowing()) {
                            VideoActivity.this.controls.hide();
                        } else {
                            VideoActivity.this.controls.show();
                        }
                    }
                }
            }, new flipboard.gui.VideoView.OnProgressListener() {
                @Override // flipboard.gui.VideoView.OnProgressListener
                public final void onProgress(int percent) {
                    // Progress quartiles pass the VAST events too, as completion does.
                    AdMetricsTracker.fireQuartileTrackers(percent, VideoActivity.this.impressionValues, VastKt.getTrackingEvents(VideoActivity.this.vast), VideoActivity.this.firedImpressions, true, VideoActivity.this.openedFromBriefing);
                }
            });
            layoutContainer.addView(this.videoView, params);
            // All four player callbacks come back to this activity.
            this.videoView.setOnCompletionListener(this);
            this.videoView.setOnErrorListener(this);
            this.videoView.setOnPreparedListener(this);
            this.videoView.setOnClickListener(this);
            this.videoView.setId(View.generateViewId());
            // The controller drives playback through this adapter. Its play, pause and resume
            // calls also fire the matching ad tracking calls.
            this.controls = new flipboard.video.VideoController(this, new flipboard.video.VideoController.MediaPlayer2() {
                @Override // flipboard.video.VideoController.MediaPlayer2
                public final boolean isPlaying() {
                    return VideoActivity.this.videoView.isPlaying();
                }

                @Override // flipboard.video.VideoController.MediaPlayer2
                public final void play() {
                    VideoActivity.this.videoView.start();
                    // The resume impression is logged only when impression values were supplied.
                    if (VideoActivity.this.impressionValues != null) {
                        AdManager.logImpression(VideoActivity.this.impressionValues.getResume(), VideoActivity.this.flintAd, true, VideoActivity.this.openedFromBriefing);
                    }
                }

                @Override // flipboard.video.VideoController.MediaPlayer2
                public final void pause() {
                    VideoActivity.this.videoView.pause();
                    AdMetricsTracker.firePauseTrackers(VideoActivity.this.impressionValues, VideoActivity.this.flintAd, VastKt.getTrackingEvents(VideoActivity.this.vast), VideoActivity.this.openedFromBriefing);
                }

                @Override // flipboard.video.VideoController.MediaPlayer2
                public final void resume() {
                    AdMetricsTracker.fireRewindTrackers(VideoActivity.this.impressionValues, VideoActivity.this.flintAd, VideoActivity.this.openedFromBriefing);
                }

                @Override // flipboard.video.VideoController.MediaPlayer2
                public final int getDuration() {
                    return VideoActivity.this.videoView.getDuration();
                }

                @Override // flipboard.video.VideoController.MediaPlayer2
                public final int getPosition() {
                    return VideoActivity.this.videoView.getCurrentPosition();
                }

                @Override // flipboard.video.VideoController.MediaPlayer2
                public final void seekTo(int pos) {
                    VideoActivity.this.videoView.seekTo(pos);
                }

                @Override // flipboard.video.VideoController.MediaPlayer2
                public final int getBufferedPosition() {
                    return VideoActivity.this.videoView.getBufferPercentage();
                }
            });
            flipboard.video.VideoController videoController = this.controls;
            videoController.getPlayButton().setOnClickListener(new flipboard.video.VideoController.PlayButtonListener(videoController));
            videoController.getSeekBar().setOnSeekBarChangeListener(videoController.seekBarListener);
            // Sets the seek bar range to 0 through 1000.
            videoController.getSeekBar().setMax(1000);
            RelativeLayout.LayoutParams controlsParams = new RelativeLayout.LayoutParams(-1, -2);
            // Rules 8, 18 and 19 align the bar's bottom, start and end edges with the video view,
            // so the bar overlays the video's lower edge.
            controlsParams.addRule(8, this.videoView.getId());
            controlsParams.addRule(18, this.videoView.getId());
            controlsParams.addRule(19, this.videoView.getId());
            layoutContainer.addView(this.controls, controlsParams);
            this.videoView.setVideoURI(uri);
            int vastSeekPos = getIntent().getExtras().getInt("vast_seek_to", -1);
            // resumePosition wins whenever it is 0 or more; vast_seek_to applies only when it is
            // above 0. For example, resumePosition -1 with vast_seek_to 12000 seeks to 12000,
            // while resumePosition 0 seeks to 0 and ignores vast_seek_to.
            if (this.resumePosition >= 0) {
                this.videoView.seekTo(this.resumePosition);
            } else if (vastSeekPos > 0) {
                this.videoView.seekTo(vastSeekPos);
            }
            if (this.item != null) {
                LayoutInflater inflater = getLayoutInflater();
                this.vastLabel = inflater.inflate(R.layout.vast_label, null);
                // The label starts INVISIBLE; setControlsVisibility shows it or removes it once
                // the video is prepared.
                this.vastLabel.setVisibility(View.INVISIBLE);
                FLTextView callToAction = (FLTextView) this.vastLabel.findViewById(R.id.vast_call_to_action);
                FLTextView videoLabel = (FLTextView) this.vastLabel.findViewById(R.id.vast_video_label);
                TextView videoCaption = (TextView) this.vastLabel.findViewById(R.id.vast_video_caption);
                RelativeLayout.LayoutParams vastLabelParams = new RelativeLayout.LayoutParams(-1, -2);
                String reasonText = "";
                if (this.item.getReason() != null) {
                    reasonText = this.item.getReason().getText();
                }
                if (TextUtils.isEmpty(reasonText)) {
                    // INVISIBLE rather than GONE keeps the label's space in the layout.
                    videoLabel.setVisibility(View.INVISIBLE);
                } else {
                    videoLabel.setText(reasonText);
                }
                DisplayUtil.setTextOrGone(videoCaption, this.item.getCaption());
                String ctaText = this.item.getCta_text();
                if (TextUtils.isEmpty(ctaText)) {
                    callToAction.setVisibility(View.INVISIBLE);
                } else {
                    callToAction.setText(ctaText);
                    callToAction.setOnClickListener(new View.OnClickListener() {
                        @Override // android.view.View.OnClickListener
                        public final void onClick(View v) {
                            if (VideoActivity.this.flintAd != null) {
                                // Saves the position first, so the next onStart's startPlayback
                                // seeks back here after the ad click takes the user away.
                                VideoActivity.this.resumePosition = VideoActivity.this.videoView.getCurrentPosition();
                                AdManager.logAdClick(VideoActivity.this.item.getClickValue(), VastKt.getClickTracking(VideoActivity.this.vast), VideoActivity.this.flintAd, VideoActivity.this.openedFromBriefing);
                                AdManager.handleAdClick(VideoActivity.this, VideoActivity.this.section, VideoActivity.this.flintAd, VastKt.getClickThrough(VideoActivity.this.vast));
                            }
                        }
                    });
                }
                // Rule 3 places the label below the video view.
                vastLabelParams.addRule(3, this.videoView.getId());
                layoutContainer.addView(this.vastLabel, vastLabelParams);
            }
            AudioManager mgr = (AudioManager) getSystemService("audio");
            if (mgr != null) {
                this.audioFocusListener = new VideoAudioFocusListener();
                // Requests AUDIOFOCUS_GAIN on the music stream. onPause and onCompletion abandon
                // it, and every new startPlayback requests it again.
                mgr.requestAudioFocus(this.audioFocusListener, 3, 1);
            }
            this.setupDone = true;
        } catch (Exception ex) {
            log.errorException(ex);
        }
    }

    /**
     * Maps audio focus changes to playback. A loss that allows ducking keeps playing, a transient
     * loss pauses only if the video is playing, and a full loss always pauses. Any other value,
     * including regained focus, starts playback unconditionally. Each action is posted through
     * FlipboardManager rather than run inside the callback.
     */
    class VideoAudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        VideoAudioFocusListener() {
        }

        @Override // android.media.AudioManager.OnAudioFocusChangeListener
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case -3:
                    return;
                case -2:
                    if (VideoActivity.this.videoView.isPlaying()) {
                        FlipboardManager.getInstance().post(new Runnable() {
                            @Override // java.lang.Runnable
                            public final void run() {
                                VideoActivity.this.videoView.pause();
                            }
                        });
                        return;
                    }
                    return;
                case -1:
                    FlipboardManager.getInstance().post(new Runnable() {
                        @Override // java.lang.Runnable
                        public final void run() {
                            VideoActivity.this.videoView.pause();
                        }
                    });
                    return;
                default:
                    FlipboardManager.getInstance().post(new Runnable() {
                        @Override // java.lang.Runnable
                        public final void run() {
                            VideoActivity.this.videoView.start();
                        }
                    });
                    return;
            }
        }
    }

    // 1 = portrait, 2 = landscape, 3 = square display
    private int getOrientationMode() {
        // Compares the display's sides: 1080x1920 gives 1, 1920x1080 gives 2, and equal sides give
        // 3.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        if (size.x == size.y) {
            return 3;
        }
        return size.x < size.y ? 1 : 2;
    }

    @Override // android.app.Activity, android.content.ComponentCallbacks
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        View root = getContentRoot();
        if (root != null) {
            root.requestLayout();
            root.invalidate();
        }
        if (this.videoView != null) {
            int mode = getOrientationMode();
            this.videoView.setVideoLayout(this.videoWidth, this.videoHeight, mode);
            setControlsVisibility(mode);
        }
    }

    @Override // android.app.Activity
    public void onSaveInstanceState(Bundle outState) {
        // Acts only on a loaded video, one with a duration above 0. It pauses playback and keeps
        // the position in resumePosition, so the next startPlayback seeks there, and also writes
        // it to the saved state.
        if (!(this.videoView == null || this.videoView.getDuration() <= 0)) {
            this.resumePosition = this.videoView.getCurrentPosition();
            this.videoView.pause();
            outState.putInt("vast_resume_position", this.resumePosition);
        }
        super.onSaveInstanceState(outState);
    }

    @Override // android.app.Activity
    protected void onPause() {
        usageLog.debug("VideoActivity onPause", new Object[0]);
        AudioManager mgr = (AudioManager) getSystemService("audio");
        if (!(mgr == null || this.audioFocusListener == null)) {
            mgr.abandonAudioFocus(this.audioFocusListener);
        }
        FlipboardManager.getInstance().post(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                if (VideoActivity.this.videoView != null && VideoActivity.this.videoView.isPlaying()) {
                    VideoActivity.this.videoView.pause();
                    VideoActivity.this.logUsage();
                }
            }
        });
        super.onPause();
    }

    @Override // android.app.Activity
    public void onBackPressed() {
        usageLog.debug("VideoActivity onPause", new Object[0]);
        if (!(this.item == null || this.item.getVideoInfo() == null || this.item.getVideoInfo().metric_values == null)) {
            AdManager.logImpression(this.item.getVideoInfo().metric_values.getCollapse(), this.flintAd, true, this.openedFromBriefing);
        }
        logUsage();
        super.onBackPressed();
    }

    @Override // android.app.Activity
    public void onDestroy() {
        if (this.controls != null && this.controls.isShowing()) {
            this.controls.hide();
        }
        // videoView is null when startPlayback never got far enough to create it.
        long watchedTime = this.videoView != null ? this.videoView.getTotalWatchedTime() : 0L;
        usageLog.debug("VideoActivity item view duration (not video play duration) including inactive time: %s seconds", Long.valueOf(watchedTime));
        usageLog.debug("VideoActivity activeTime: %s seconds", Double.valueOf(this.activeTime / 1000.0d));
        usageLog.debug("VideoActivity: now-lastActivityTime (sec): %s ", Double.valueOf((System.currentTimeMillis() - this.resumeTime) / 1000.0d));
        if (this.logUsage) {
            DetailActivity.logItemViewed(this.item, this.section, false, 1, 1, watchedTime, null);
        }
        super.onDestroy();
    }

    final void logUsage() {
        // Submits a playback usage event only for type_h264 videos, and at most once per prepared
        // playback. Partner and server usage fields are added only when usageSection is set.
        if (!"type_h264".equals(this.videoType) || this.usageLogged) {
            return;
        }
        this.usageLogged = true;
        long timeSpent = System.currentTimeMillis() - this.startTime;
        if (this.successPercent == -1) {
            // When success is still unknown, it becomes the share already watched. For example,
            // position 15000 of duration 30000 gives 15000*100/30000 = 50.
            this.successPercent = this.duration == 0 ? 0 : (this.videoView.getCurrentPosition() * 100) / this.duration;
        }
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.playback, UsageEvent.EventCategory.item);
        event.set(UsageEvent.CommonEventData.section_id, this.sectionId).set(UsageEvent.CommonEventData.url, this.articleUrl).set(UsageEvent.CommonEventData.nav_from, this.navFrom).set(UsageEvent.CommonEventData.success, Integer.valueOf(this.successPercent)).set(UsageEvent.CommonEventData.time_spent, Long.valueOf(timeSpent));
        if (this.usageSection != null) {
            event.set(UsageEvent.CommonEventData.server_properties, this.item.getAdditionalUsage()).set(UsageEvent.CommonEventData.item_partner_id, this.item.getArticlePartnerID());
        }
        event.submit();
    }

    @Override
    public final String getScreenName() {
        return "video";
    }

    @Override // android.app.Activity, android.view.Window.Callback
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.videoUrl != null) {
            FlipboardManager.getInstance().getNetworkManager2().getNetworkStateSubject().events().compose(ReferralSource.bindToLifecycle(this)).subscribe(new rx.functions.Action1() {
                @Override
                public final void call(Object obj) {
                    if (obj instanceof NetworkAvailable) {
                        if (VideoActivity.this.videoView.getCurrentPosition() <= 0) {
                            VideoActivity.this.startPlayback(Uri.parse(VideoActivity.this.videoUrl));
                        } else {
                            VideoActivity.this.videoView.start();
                        }
                    }
                }
            });
        }
    }
}
