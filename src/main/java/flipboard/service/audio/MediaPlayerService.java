/*
 * Owns the single FLMediaPlayer for the current track and reports every state change both to the
 * media notification and to AudioManager2 through stateChanged. load releases any old player,
 * creates a new one and prepares it asynchronously; onPrepared then starts playback, and
 * onCompletion moves on through the manager's skipToNext. Notification buttons arrive through
 * onStartCommand as ACTION_ codes in the "audio_action" extra. AudioManager2 binds through
 * LocalBinder and sets the manager field itself; until then no callbacks reach it.
 */
package flipboard.service.audio;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;

import flipboard.notifications.AudioNotification;
import flipboard.notifications.BaseNotification;
import flipboard.util.Logger2;

/**
 * Plays the current audio track with an {@link FLMediaPlayer}, also while no activity is shown,
 * with a media-control notification. The notification's buttons come back here as intents with
 * an "audio_action" extra. {@link AudioManager2} binds to this service and hears of every change.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Values of the "audio_action" extra read by onStartCommand; any other value, a missing extra
     * or a null intent gives no action.
     */
    public static final int ACTION_PAUSE = 1001;
    public static final int ACTION_NEXT = 1002;
    public static final int ACTION_PREVIOUS = 1003;
    public static final int ACTION_PLAY = 1004;
    public static final int ACTION_STOP = 1005;
    public static final int ACTION_SECONDARY = 1006;

    /** The id of the audio notification (the id AudioNotification is made with). */
    private static final int NOTIFICATION_ID = 3;

    static final Logger2 log = AudioManager2.log;

    public FLMediaPlayer mediaPlayer;
    /**
     * Kept after an error releases the player, so play can load the same track again.
     */
    AudioTrack track;
    AudioManager2 manager;
    /**
     * True from prepareAsync until onPrepared, an error or stop.
     */
    private boolean buffering;

    /** The binder AudioManager2 gets the service through. */
    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int action = intent == null ? 0 : intent.getIntExtra("audio_action", 0);
        switch (action) {
            case ACTION_PAUSE:
                pause("notification");
                break;
            case ACTION_PLAY:
                play("notification");
                break;
            case ACTION_NEXT:
                // Next and previous need the manager, which knows the section; before a binding
                // they do nothing.
                if (manager != null) {
                    manager.skipToNext();
                }
                break;
            case ACTION_PREVIOUS:
                if (manager != null) {
                    manager.skipToPrevious();
                }
                break;
            case ACTION_STOP:
                stop("notification");
                break;
            case ACTION_SECONDARY:
                // The secondary button opens the player.
                Intent open = new Intent(this, flipboard.activities.AudioPlayerActivity.class);
                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(open);
                break;
            default:
                break;
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until something
        // starts it again.
        return START_NOT_STICKY;
    }

    /** Starts buffering and then playing the track from its beginning. */
    public void load(AudioTrack track) {
        this.track = track;
        // The old player is released before anything else, so a track without a URL also leaves
        // nothing playing.
        releasePlayer();
        if (track.url == null) {
            onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        mediaPlayer = new FLMediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(track.url);
            // The state is set before prepareAsync, because MediaPlayer can't report it and
            // onPrepared may come back at any point afterwards.
            mediaPlayer.setState(FLMediaPlayer.PlayerState.PREPARING);
            buffering = true;
            mediaPlayer.prepareAsync();
            stateChanged(FLMediaPlayer.PlayerState.PREPARING);
        } catch (IOException | IllegalStateException e) {
            log.warn("can't play %s: %s", track.url, e);
            // A failure here reports through onError, which releases this half-made player and
            // clears buffering.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        mediaPlayer.setState(FLMediaPlayer.PlayerState.PREPARED);
        buffering = false;
        stateChanged(FLMediaPlayer.PlayerState.PREPARED);
        // Playback starts as soon as preparation ends, with no separate request from the caller.
        play("prepared");
    }

    /** Plays (or resumes) the loaded track. */
    public void play(String from) {
        log.debug("play from %s", from);
        // Only a PREPARED or PAUSED player is started; while PREPARING, play does nothing because
        // onPrepared will start it, and with no player it loads the kept track again from its
        // start.
        if (mediaPlayer != null && (mediaPlayer.getState() == FLMediaPlayer.PlayerState.PREPARED || mediaPlayer.isPaused())) {
            mediaPlayer.start();
            stateChanged(FLMediaPlayer.PlayerState.STARTED);
        } else if (mediaPlayer == null && track != null) {
            load(track);
        }
    }

    public void pause(String from) {
        log.debug("pause from %s", from);
        // Pausing anything but a STARTED player is ignored.
        if (mediaPlayer != null && mediaPlayer.getState() == FLMediaPlayer.PlayerState.STARTED) {
            mediaPlayer.pause();
            stateChanged(FLMediaPlayer.PlayerState.PAUSED);
        }
    }

    /** Stops playing, drops the player and the notification. */
    public void stop(String from) {
        log.debug("stop from %s", from);
        releasePlayer();
        buffering = false;
        BaseNotification.cancel(this, NOTIFICATION_ID);
        // Drops foreground status and its notification; stopSelf then ends the started service,
        // though it stays alive while AudioManager2 is still bound.
        stopForeground(true);
        stateChanged(FLMediaPlayer.PlayerState.STOPPED);
        stopSelf();
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.getState() == FLMediaPlayer.PlayerState.STARTED;
    }

    public boolean isBuffering() {
        return buffering;
    }

    public int getDuration() {
        return mediaPlayer != null && mediaPlayer.isReady() ? mediaPlayer.getDuration() : 0;
    }

    public int getPosition() {
        return mediaPlayer != null && mediaPlayer.isReady() ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // After completion the player is kept but marked STOPPED, so play won't restart it; the
        // next audio item is loaded instead.
        mediaPlayer.setState(FLMediaPlayer.PlayerState.STOPPED);
        stateChanged(FLMediaPlayer.PlayerState.STOPPED);
        if (manager != null) {
            manager.skipToNext();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        log.warn("media player error %d/%d", what, extra);
        releasePlayer();
        buffering = false;
        if (manager != null) {
            manager.notify(AudioManager2.AudioEvent.PLAYER_ERROR, what);
        }
        stateChanged(FLMediaPlayer.PlayerState.EMPTY);
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called
        // afterwards.
        return true;
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /** Shows the state in the notification and tells the manager. */
    private void stateChanged(FLMediaPlayer.PlayerState state) {
        // STOPPED and EMPTY show no notification; stop cancels it, while an error leaves any
        // earlier one as it was. Only STARTED shows as playing.
        if (track != null && state != FLMediaPlayer.PlayerState.STOPPED && state != FLMediaPlayer.PlayerState.EMPTY) {
            new AudioNotification(false, track, state == FLMediaPlayer.PlayerState.STARTED).show(this);
        }
        if (manager != null) {
            manager.onPlayerStateChanged(state);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        BaseNotification.cancel(this, NOTIFICATION_ID);
        if (manager != null) {
            // The manager forgets the service and, if playback was active, tells its observers it
            // is unreachable.
            manager.onServiceGone();
        }
        super.onDestroy();
    }
}
