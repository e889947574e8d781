/*
 * Runs the full-screen player for the shared audio manager. It shows the current track's art,
 * title and artist, and the author, age, like, share and activity details of the feed item behind
 * it. Its controls drive play, pause, skip and seek. Manager events reach onEvent; onSongChanged,
 * showPlayerState and showStopped repost themselves to the main thread before touching views.
 * While `active` is set, a background Timer polls position and duration and posts label and seek
 * bar updates back to the main thread. The activity observes the manager from onCreate and the
 * current feed item from showTrack, and drops both in onDestroy.
 */
package flipboard.activities;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import flipboard.app.R;
import flipboard.app.flipping.HeaderConfig;
import flipboard.gui.CoverStoryTextBuilder;
import flipboard.gui.FLAgeTextView;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLToggleImageButton;
import flipboard.gui.Toaster;
import flipboard.gui.section.SectionKey;
import flipboard.gui.section.SectionViewUsageTracker;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.ActivityCache;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.audio.AudioManager2;
import flipboard.service.audio.AudioTrack;
import flipboard.service.audio.FLMediaPlayer;
import flipboard.service.audio.MediaPlayerService;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.EventListener;
import flipboard.toolbox.StringFormatter;
import flipboard.util.DateFormatter;
import flipboard.util.ImageLoader;
import flipboard.util.Logger2;
import flipboard.util.ShareUtil;
import flipboard.util.SocialActions;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayerActivity extends FlipboardActivity2 implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, FeedItem.CommentaryChangedObserver, EventListener {

    private static Logger2 log = AudioManager2.log;

    /**
     * Taken from the service in the constructor and may be null; onCreate then finishes early, and
     * onResume fetches it again.
     */
    AudioManager2 audioManager;
    private FLStaticTextView titleLabel;
    private FLStaticTextView artistLabel;
    private FLMediaView albumArt;
    FLToggleImageButton playPauseButton;
    private ImageButton previousButton;
    private ImageButton nextButton;
    FLStaticTextView remainingLabel;
    FLStaticTextView progressLabel;
    FLBusyView loadingSpinner;
    /**
     * Set true when a track is shown or playback starts, false in showStopped; the timer task
     * cancels itself when it reads false, and onProgressChanged only updates labels while it is
     * true.
     */
    boolean active;
    SeekBar progressBar;
    FLChameleonImageView likeButton;
    private View shareButton;
    /**
     * Primary item of the manager's current feed item; this activity is registered as its
     * commentary observer, so showTrack and onDestroy remove that registration before dropping the
     * reference.
     */
    FeedItem currentItem;

    /**
     * Null whenever no polling runs; cancelProgressTimer sets it back to null because a cancelled
     * Timer cannot be scheduled again.
     */
    private Timer progressTimer;

    public AudioPlayerActivity() {
        audioManager = service.getAudioPlayer();
    }

    @Override
    public final void onEvent(Object sender, Object eventObject, final Object arg1) {
        // Every event from the observed manager is cast to AudioEvent; for PLAYERSTATE_CHANGED,
        // arg1 carries the new PlayerState.
        AudioManager2.AudioEvent event = (AudioManager2.AudioEvent) eventObject;
        log.debug("notified in AudioPlayer with %s", event);
        switch (event) {
            case AUDIO_BECAME_ACTIVE: {
                // Becoming active with no item leaves nothing to show, so the screen closes.
                if (!audioManager.hasActiveItem()) {
                    finish();
                } else {
                    showTrack(audioManager.getCurrentTrack());
                    syncPlaybackControls();
                }
                break;
            }
            case AUDIO_BECAME_INACTIVE: {
                showStopped();
                break;
            }
            case MEDIAPLAYERSERVICE_UNREACHABLE: {
                showStopped();
                break;
            }
            case SONG_CHANGED: {
                onSongChanged();
                break;
            }
            case PLAYERSTATE_CHANGED: {
                showPlayerState((FLMediaPlayer.PlayerState) arg1);
                break;
            }
            case PLAYER_ERROR: {
                // Errors are only toasted while the screen is resumed; the message depends on
                // whether the network is connected.
                if (resumed) {
                    boolean isConnected = FlipboardManager.getInstance().getNetworkManager2().isConnected();
                    if (!isConnected) {
                        Toaster.show(AudioPlayerActivity.this, getString(R.string.audio_error_message_check_internet_connection));
                    } else {
                        Toaster.show(AudioPlayerActivity.this, getString(R.string.audio_error_title_unable_to_play_item));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishing before setContentView matters because every other method assumes the views and
        // the manager exist.
        if (audioManager == null) {
            log.debug("onCreate audioMgr null");
            finish();
        } else {
            backGestureEnabled = false;
            bottomSheetEnabled = true;
            setContentView(R.layout.audio_player);
            titleLabel = (FLStaticTextView) findViewById(R.id.songTitle);
            artistLabel = (FLStaticTextView) findViewById(R.id.songArtist);
            albumArt = (FLMediaView) findViewById(R.id.albumArt);
            playPauseButton = (FLToggleImageButton) findViewById(R.id.playPauseButton);
            previousButton = (ImageButton) findViewById(R.id.previousButton);
            nextButton = (ImageButton) findViewById(R.id.nextButton);
            remainingLabel = (FLStaticTextView) findViewById(R.id.remainingLabel);
            progressLabel = (FLStaticTextView) findViewById(R.id.progressLabel);
            progressBar = (SeekBar) findViewById(R.id.songProgressBar);
            loadingSpinner = (FLBusyView) findViewById(R.id.loading_indicator_spinner);
            shareButton = findViewById(R.id.embed_share_button);
            likeButton = (FLChameleonImageView)findViewById(R.id.embed_like_button);

            // The bar stays disabled until the STARTED state runs startProgressTimer, which
            // enables it.
            progressBar.setEnabled(false);
            progressBar.setOnSeekBarChangeListener(this);

            // Registration comes after all views are bound, because event handlers write to them.
            audioManager.addObserver(this);

            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                // A visible spinner means buffering, so a tap stops playback; a checked button
                // means playing, so a tap pauses; otherwise it plays. The checked state is set at
                // once, and later PLAYERSTATE_CHANGED events correct it.
                if (loadingSpinner.getVisibility() == View.VISIBLE) {
                    audioManager.stop("inAppBufferButton");
                } else if (playPauseButton.isChecked()) {
                    audioManager.pause("inAppPauseButton");
                    playPauseButton.setChecked(false);
                } else {
                    AudioManager2 manager = audioManager;
                    // Without a media player service, start playback of the current track from scratch
                    if (!manager.hasMediaPlayerService() && manager.currentTrack != null) {
                        manager.currentTrack.action = "play";
                        manager.startPlayback(false);
                    } else if (manager.hasMediaPlayerService()) {
                        manager.mediaPlayerService.play("inAppPlayButton");
                    }
                    playPauseButton.setChecked(true);
                }
                }
            });
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // The timer is cancelled first so the old track's position no longer reaches
                    // the labels; onSongChanged then resets the display.
                    cancelProgressTimer();
                    audioManager.skipToNext();
                }
            });
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    cancelProgressTimer();
                    audioManager.skipToPrevious();
                }
            });
            // Hardware volume keys adjust the music stream while this screen is in front.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
    }


    /**
     * Shows the track text and art, then the feed item's details. `item` may switch to the first
     * inline item when that one holds the audio; it is used only for the share check and logging.
     * currentItem stays the primary item and feeds author, age, like and provenance.
     */
    private void showTrack(AudioTrack track) {
        String iconUrl = null;
        active = true;
        if (track.artUrl != null) {
            ImageLoader.newRequest(albumArt.getContext()).load(track.artUrl).into(albumArt);
        } else {
            albumArt.setBitmap(R.drawable.audio_album_artwork_default);
        }
        titleLabel.setText(track.title);
        artistLabel.setText(track.artist);

        if (currentItem != null) {
            currentItem.removeObserver(this);
        }
        // Cleared so that, with no current feed item, the field no longer points at the previous
        // track's item.
        currentItem = null;

        if (audioManager.getCurrentFeedItem() != null) {
            FeedItem item = audioManager.getCurrentFeedItem();
            currentItem = item.getPrimaryItem();
            ConfigService service = null;
            // The config service is looked up only when the item names a service; a null result
            // hides the like button and leaves iconUrl null.
            if (currentItem.getService() != null) {
                service = this.service.getConfigService(currentItem.getService());
            }

            // Use the first inline item if it is the one carrying the audio.
            if (item.getAudioURL() == null && item.getInlineItems() != null
                    && item.getInlineItems().size() > 0 && item.getInlineItems().get(0).getAudioURL() != null) {
                item = item.getInlineItems().get(0);
            }
            String authorImageUrl = (currentItem.getAuthorImage() != null ? currentItem.getAuthorImage().getImage() : null);
            String authorName = currentItem.getAuthorDisplayName();
            if (service != null) {
                iconUrl = service.icon32URL;
            }
            // The creation time is scaled by 1000, so it is read as seconds and passed on as
            // milliseconds; for example, 1,500,000,000 becomes 1,500,000,000,000.
            CharSequence age = DateFormatter.format(this, currentItem.getDateCreated() * 1000L, false);
            log.debug("item %s", item);
            log.debug("%s - %s - %s - %s", authorImageUrl, authorName, iconUrl, age);

            ImageView authorImageView = (ImageView) findViewById(R.id.status_author_icon);
            ImageLoader.newRequest(this).circleCrop().load(authorImageUrl).placeholder(R.drawable.avatar_default).into(authorImageView);
            FLStaticTextView authorNameView = (FLStaticTextView) findViewById(R.id.status_author);
            authorNameView.setText(authorName);
            authorNameView.setTextColor(ContextCompat.getColor(this, R.color.author_color_inverted));
            authorNameView.setShadowLayer(0.01f, 0, 2, 0x66000000);

            FLMediaView iconView = (FLMediaView) findViewById(R.id.service_icon);
            ImageLoader.newRequest(this).load(iconUrl).into(iconView);
            FLAgeTextView ageView = (FLAgeTextView) findViewById(R.id.status_age);
            // An empty age string hides the age view, and INVISIBLE keeps its layout space.
            if (age.length() > 0) {
                ageView.setText(age.toString());
                ageView.setTextColor(ContextCompat.getColor(this, R.color.text_lightgray_inverted));
                ageView.setShadowLayer(0.01f, 0, 2, 0x66000000);
            } else {
                ageView.setVisibility(View.INVISIBLE);
            }

            if (likeButton != null) {
                if (service == null || !currentItem.canLike(service)) {
                    likeButton.setVisibility(View.GONE);
                } else {
                    // The item shows as liked only if the user has an account for its service, so
                    // without an account it shows unliked. refreshLikeState then sets the checked
                    // state on a posted runnable.
                    boolean liked = FlipboardManager.getInstance().getUser().getAccountForService(currentItem.getService()) != null && currentItem.isLiked();
                    likeButton.setImageResource(ShareUtil.getLikeIcon(service, liked));
                    refreshLikeState();
                    likeButton.setOnClickListener(this);
                    likeButton.setVisibility(View.VISIBLE);
                }
            }

            if (shareButton != null) {
                if (item.getCanShareLink()) {
                    shareButton.setOnClickListener(this);
                    shareButton.setVisibility(View.VISIBLE);
                } else {
                    shareButton.setVisibility(View.GONE);
                }
            }

            showProvenance(currentItem);

            // The observer is added after the display is filled, so later commentary changes
            // arrive through onCommentaryChanged for this item.
            currentItem.addObserver(this);

            // Fetch social activity for the section's items if this item has none yet.
            if (!currentItem.hasAnyActivity() && audioManager.getCurrentSection() != null && !audioManager.getCurrentSection().items.isEmpty()) {
                Map<String, FeedItem> items = ActivityCache.mapActivityItems(audioManager.getCurrentSection().items);
                FlipboardManager.getInstance().getActivityCache().fetchActivities(items);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Acts on the manager's current feed item, not on the primary currentItem. Share also
        // needs a section, while like passes the section even when it is null.
        Section section = (audioManager != null) ? audioManager.getCurrentSection() : null;
        FeedItem item = (audioManager != null) ? audioManager.getCurrentFeedItem() : null;

        if (item != null) {
            if (view == likeButton)
                SocialActions.toggleLike(item, this, section, "detail");
            else if (view == shareButton && section != null)
                SocialActions.shareItem(this, item, section, "detail");
        }
    }

    @Override
    public void onCommentaryChanged(FeedItem item) {
        // Matched by id so updates to other items are ignored; an item with a null id never
        // matches.
        if (currentItem != null && item.getId() != null && item.getId().equals(currentItem.getId())) {
            refreshLikeState();
            showProvenance(item);
        }
    }

    /**
     * The label is hidden and cleared both when the item has no activity and when its count text
     * is empty.
     */
    private void showProvenance(FeedItem item) {
        FLAgeTextView provenanceLabel = (FLAgeTextView) findViewById(R.id.provenance);
        if (item.hasAnyActivity()) {
            String provenance = CoverStoryTextBuilder.getActivityCountText(this, item);
            if (provenance.length() > 0) {
                provenanceLabel.setText(provenance);
                provenanceLabel.setVisibility(View.VISIBLE);
            } else {
                provenanceLabel.setVisibility(View.INVISIBLE);
                provenanceLabel.setText(null);
            }
        } else {
            provenanceLabel.setVisibility(View.INVISIBLE);
            provenanceLabel.setText(null);
        }
    }

    /**
     * Opens comments only when the manager has both a current feed item and a section.
     */
    public void openSocialCard(View view) {
        if (audioManager != null && audioManager.getCurrentFeedItem() != null && audioManager.getCurrentSection() != null) {
            SocialActions.openComments(audioManager.getCurrentFeedItem(), audioManager.getCurrentSection(), this, "layout_item", false);
        }
    }

    private void refreshLikeState() {
        if (currentItem != null) {
            // The liked state is computed when the runnable runs, from whatever currentItem holds
            // at that moment.
            FlipboardManager.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    boolean liked = FlipboardManager.getInstance().getUser().getAccountForService(currentItem.getService()) != null && currentItem.isLiked();
                    if (likeButton != null) {
                        likeButton.setChecked(liked);
                    }

                }
            });
        }
    }

    /**
     * Enables seeking and cancels any running timer so only one polls; the null check then always
     * passes, and the new task starts after 100 ms and repeats every 250 ms.
     */
    private void startProgressTimer() {
        progressBar.setEnabled(true);
        cancelProgressTimer();
        if (progressTimer == null) {
            progressTimer = new Timer("audio-progress-bar");
            progressTimer.schedule(new TimerTask() {
                @Override
                public final void run() {
                    if (!active) {
                        cancelProgressTimer();
                    } else {
                        // Both values are truncated to whole seconds, e.g. 65,432 ms becomes
                        // 65,000.
                        final long duration = (audioManager.getDuration() / 1000) * 1000;
                        final long position = (audioManager.getPosition() / 1000) * 1000;
                        // The task runs on the timer's thread, so view updates are posted using
                        // the captured final values.
                        service.post(new Runnable() {
                            @Override
                            public final void run() {
                                long remainingTime = duration - position;
                                // Clamps to zero when the position has passed the duration.
                                if (remainingTime <= 0) {
                                    remainingTime = 0;
                                }
                                remainingLabel.setText(StringFormatter.format("-%s", TimeFormatter.formatTime(remainingTime)));
                                progressLabel.setText(TimeFormatter.formatTime(position));
                                // The percentage comes from whole seconds, e.g. 30,000 of 120,000
                                // ms gives 30 / 120 * 100 = 25.
                                int prog = Double.valueOf(((double) (int) (position / 1000) / (int) (duration / 1000) * 100)).intValue();
                                progressBar.setProgress(prog);
                            }
                        });
                    }
                }
            }, 100L, 250L);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for timer updates and user drags alike, and rebuilds both labels from the bar's
        // percentage.
        if (active) {
            int duration = audioManager.getDuration();
            int progressMillis = TimeFormatter.toProgressMillis(seekBar.getProgress(), duration);
            progressLabel.setText(TimeFormatter.formatTime(progressMillis));
            remainingLabel.setText(StringFormatter.format("-%s", TimeFormatter.formatTime(duration - progressMillis)));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Polling stops during a drag so timer updates do not move the thumb under the finger.
        cancelProgressTimer();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Converts the dropped percentage to milliseconds, e.g. 25 of 200,000 ms gives 50,000. It
        // seeks only when the manager allows it and a player exists, and restarts polling either
        // way.
        cancelProgressTimer();
        int duration = audioManager.getDuration();
        int progressMillis = TimeFormatter.toProgressMillis(seekBar.getProgress(), duration);
        AudioManager2 manager = audioManager;
        if (manager.canSeek()) {
            MediaPlayerService playerService = manager.mediaPlayerService;
            if (playerService.mediaPlayer != null) {
                playerService.mediaPlayer.seekTo(progressMillis);
            }
        }
        startProgressTimer();
    }

    /**
     * Does nothing when no timer is running; it is also called from inside the timer task itself.
     */
    final void cancelProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Shows "0:00" and "-0:00" with the bar at zero.
     */
    private void resetProgressDisplay() {
        progressBar.setProgress(0);
        progressLabel.setText(TimeFormatter.formatTime(0));
        remainingLabel.setText(StringFormatter.format("-%s", TimeFormatter.formatTime(0)));
    }

    final void onSongChanged() {
        // Events can arrive off the main thread, so the call reposts itself and does its work on
        // the next pass.
        if (!service.isOnMainThread()) {
            service.post(new Runnable() {
                @Override
                public final void run() {
                    onSongChanged();
                }
            });
        } else {
            // The timer is cancelled before the reset so no further ticks for the old track
            // overwrite the zeros. The spinner then stays until a PAUSED or STARTED state hides
            // it.
            cancelProgressTimer();
            resetProgressDisplay();
            progressBar.setEnabled(false);
            showTrack(audioManager.getCurrentTrack());
            DisplayUtil.setVisibility(loadingSpinner, View.VISIBLE);
            DisplayUtil.setVisibility(playPauseButton, View.GONE);
        }
    }

    final void showPlayerState(final FLMediaPlayer.PlayerState state) {
        if (!service.isOnMainThread()) {
            service.post(new Runnable() {
                @Override
                public final void run() {
                    showPlayerState(state);
                }
            });
        } else {
            switch (state) {
                // PREPARED leaves the display unchanged, so a spinner shown by onSongChanged stays
                // visible.
                case PREPARED:
                    break;
                case PAUSED:
                    DisplayUtil.setVisibility(loadingSpinner, View.GONE);
                    DisplayUtil.setVisibility(playPauseButton, View.VISIBLE);
                    playPauseButton.setChecked(false);
                    break;
                case STARTED:
                    // `active` is set before the timer starts, because the task cancels itself
                    // whenever it reads false.
                    active = true;
                    startProgressTimer();
                    DisplayUtil.setVisibility(loadingSpinner, View.GONE);
                    DisplayUtil.setVisibility(playPauseButton, View.VISIBLE);
                    playPauseButton.setChecked(true);
                    break;
                case STOPPED:
                case EMPTY:
                // STOPPED, EMPTY and any other state all show the stopped display.
                default:
                    showStopped();
                    break;
            }
        }
    }

    public final void showStopped() {
        if (!service.isOnMainThread()) {
            service.post(new Runnable() {
                @Override
                public final void run() {
                    showStopped();
                }
            });
        } else {
            // Clearing `active` makes any timer task still queued cancel itself, and makes
            // onProgressChanged ignore bar changes.
            active = false;
            cancelProgressTimer();
            resetProgressDisplay();
            playPauseButton.setChecked(false);
            progressBar.setEnabled(false);
            DisplayUtil.setVisibility(loadingSpinner, View.GONE);
            DisplayUtil.setVisibility(playPauseButton, View.VISIBLE);
        }
    }

    /**
     * Closes the screen, then applies the fade-out exit animation through onBackNavigation.
     */
    public void clickedOutside(View view) {
        finish();
        onBackNavigation();
    }

    @Override
    protected final void onBackNavigation() {
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        log.debug("onResume audioMgr %s", audioManager);
        // Fetches the manager again in case it was missing when the activity was created.
        if (audioManager == null) {
            audioManager = service.getAudioPlayer();
        }

        if (audioManager.hasActiveItem()) {
            showTrack(audioManager.getCurrentTrack());
            syncPlaybackControls();
        }
    }

    /**
     * While playing, or while the player holds a paused track, polling runs. Otherwise, for an
     * active item, the display is reset and the spinner shows only while the manager is buffering.
     */
    private void syncPlaybackControls() {
        playPauseButton.setChecked(audioManager.isPlaying());
        // Keep the progress running while playing or while the player holds a paused track
        if (audioManager.isPlaying() || (audioManager.hasMediaPlayerService()
                && audioManager.mediaPlayerService.mediaPlayer != null
                && audioManager.mediaPlayerService.mediaPlayer.isPaused())) {
            startProgressTimer();
            active = true;
        } else {
            if (audioManager.hasActiveItem()) {
                progressBar.setEnabled(false);
                DisplayUtil.setVisibility(loadingSpinner, View.GONE);
                DisplayUtil.setVisibility(playPauseButton, View.VISIBLE);
                resetProgressDisplay();
                if (audioManager.isBuffering()) {
                    DisplayUtil.setVisibility(loadingSpinner, View.VISIBLE);
                    DisplayUtil.setVisibility(playPauseButton, View.GONE);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled and both observer registrations removed, so neither the manager
        // nor the item calls into the destroyed screen.
        log.debug("audioPlayerActivity being destroyed");
        super.onDestroy();

        cancelProgressTimer();

        if (audioManager != null) {
            audioManager.removeObserver(this);
        }

        if (currentItem != null) {
            currentItem.removeObserver(this);
        }
        currentItem = null;
    }

    @Override
    public final HeaderConfig getHeaderConfigPlaceholder() {
        return null;
    }

    @Override
    public final String getScreenName() {
        return "audio_player";
    }

    /**
     * Adds the time since the last resume to the stored active time when resumeTime is positive,
     * e.g. 10,000 ms stored plus 5,000 ms since resume gives 15,000. It reports that total with
     * the section's remote id, then returns RESULT_OK with an empty intent.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        long activeTime = this.activeTime;
        if (resumeTime > 0) {
            activeTime += System.currentTimeMillis() - resumeTime;
        }
        Section section = audioManager != null ? audioManager.getCurrentSection() : null;
        if (section != null) {
            SectionViewUsageTracker.eventBus.emit(new SectionKey(section.tocSection.getRemoteid(), activeTime));
        }
        setResult(RESULT_OK, intent);
        super.finish();
    }

    static final class TimeFormatter {
        /**
         * Hours appear only when nonzero, minutes are not padded, and seconds are padded to two
         * digits: 65,000 gives "1:05" and 3,725,000 gives "1:2:05".
         */
        static String formatTime(long elapsedMillis) {
            int hrs = (int) (elapsedMillis / (60 * 60 * 1000));
            int mins = (int) (elapsedMillis % (60 * 60 * 1000)) / (60 * 1000);
            int secs = (int) (elapsedMillis % (60 * 60 * 1000) % (60 * 1000) / 1000);
            String result = (hrs > 0 ? hrs + ":" : "") + mins + ":" + (secs < 10 ? "0" + secs : secs);
            return result;
        }

        /**
         * Whole seconds of the duration times the percentage, e.g. progress 40 of 125,500 ms gives
         * 125 * 0.4 = 50, returned as 50,000.
         */
        static int toProgressMillis(int progress, int duration) {
            // Round down to the nearest 1s
            return ((int) ((duration / 1000) * (progress / 100.0))) * 1000;
        }
    }
}
