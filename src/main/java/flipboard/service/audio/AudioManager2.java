/*
 * Keeps the app's playback state (item, section, track and whether the player is active) and
 * drives MediaPlayerService through a bound connection. play builds a new track, and startPlayback
 * either loads it straight into the bound service or marks it with action "play" and binds, so
 * onServiceConnected loads it once the binder arrives. The service calls back onPlayerStateChanged
 * and onServiceGone, which turn player states into AudioEvents for observers. skip walks the
 * section's item list to find a neighbouring item with an audio URL.
 */
package flipboard.service.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.List;

import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.toolbox.Notifier;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Logger2;

/**
 * The app's audio player: which item of which section is playing, and the connection to the
 * {@link MediaPlayerService} that plays it. Observers get an {@link AudioEvent} whenever playback
 * changes (with the player state as argument for {@code PLAYERSTATE_CHANGED}).
 */
public class AudioManager2 extends Notifier<AudioManager2, AudioManager2.AudioEvent, Object> {

    public static final Logger2 log = Logger2.getLogger("audio");

    /** The player of the app, once it has been made. */
    public static AudioManager2 instance;

    /** What a view shows of an item's playback. */
    public enum PlayState {
        IDLE, BUFFERING, PLAYING
    }

    /** What happened to playback. */
    public enum AudioEvent {
        AUDIO_BECAME_ACTIVE,
        AUDIO_BECAME_INACTIVE,
        MEDIAPLAYERSERVICE_UNREACHABLE,
        SONG_CHANGED,
        PLAYERSTATE_CHANGED,
        PLAYER_ERROR
    }

    private final Context context;
    public final Connection connection = new Connection();
    /**
     * Null until the binding connects and again after onServiceGone; every query below checks it
     * and falls back to false or 0.
     */
    public MediaPlayerService mediaPlayerService;
    public AudioTrack currentTrack;
    private FeedItem currentItem;
    private Section currentSection;
    /**
     * True while the player holds a track in any state but STOPPED or EMPTY; changes to it are
     * what fire AUDIO_BECAME_ACTIVE and AUDIO_BECAME_INACTIVE.
     */
    private boolean active;

    public AudioManager2(Context context) {
        this.context = context.getApplicationContext();
        instance = this;
    }

    /** The binding to the media player service. */
    public class Connection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mediaPlayerService = ((MediaPlayerService.LocalBinder) binder).getService();
            // Gives the service its way back: state changes, errors and the notification's next
            // and previous buttons reach this manager through this field.
            mediaPlayerService.manager = AudioManager2.this;
            // A track left with action "play" by startPlayback while unbound is loaded now;
            // clearing the action first keeps a later connection from loading it again.
            if (currentTrack != null && "play".equals(currentTrack.action)) {
                currentTrack.action = null;
                mediaPlayerService.load(currentTrack);
            } else {
                refresh();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            onServiceGone();
        }

        /** Takes over the track and state of the running service (e.g. when an activity comes back). */
        public void refresh() {
            MediaPlayerService service = mediaPlayerService;
            if (service == null) {
                return;
            }
            // Only a different track is taken over; currentSection is left as it was.
            if (service.track != null && service.track != currentTrack) {
                currentTrack = service.track;
                currentItem = service.track.item;
            }
            // Active here means the service still holds a player, whatever its state, and
            // observers hear the outcome even when it didn't change.
            active = service.mediaPlayer != null;
            AudioManager2.this.notify(active ? AudioEvent.AUDIO_BECAME_ACTIVE : AudioEvent.AUDIO_BECAME_INACTIVE, null);
        }
    }

    /** Binds to the media player service; with start the service is made when it isn't running. */
    public void connect(boolean start) {
        // With flags 0 the binding does not create the service, so onServiceConnected comes only
        // once the service runs, e.g. after a startService.
        context.bindService(new Intent(context, MediaPlayerService.class), connection, start ? Context.BIND_AUTO_CREATE : 0);
    }

    public boolean hasMediaPlayerService() {
        return mediaPlayerService != null;
    }

    /** Plays the item (of the section) from its start. */
    public void play(FeedItem item, Section section, String from) {
        log.debug("play %s from %s", item.getId(), from);
        currentItem = item;
        currentSection = section;
        // A new AudioTrack every time, so playing the same item again restarts it from the
        // beginning instead of resuming.
        currentTrack = new AudioTrack(item);
        currentTrack.action = "play";
        startPlayback(true);
    }

    /** Starts the service and plays the current track; with songChanged observers hear of the new track. */
    public void startPlayback(boolean songChanged) {
        if (currentTrack == null) {
            return;
        }
        // Started as well as bound, so playback can outlive the binding; MediaPlayerService.stop
        // calls stopSelf to end it.
        context.startService(new Intent(context, MediaPlayerService.class));
        if (mediaPlayerService != null) {
            currentTrack.action = null;
            mediaPlayerService.load(currentTrack);
        } else {
            currentTrack.action = "play";
            connect(true);
        }
        if (songChanged) {
            notify(AudioEvent.SONG_CHANGED, currentTrack);
        }
    }

    public void pause(String from) {
        if (mediaPlayerService != null) {
            mediaPlayerService.pause(from);
        }
    }

    public void stop(String from) {
        if (mediaPlayerService != null) {
            mediaPlayerService.stop(from);
        }
    }

    /** Plays the next audio item of the current section, if there is one. */
    public void skipToNext() {
        skip(1);
    }

    public void skipToPrevious() {
        skip(-1);
    }

    private void skip(int direction) {
        // Without a current section or item, or when the item is no longer in the section's list,
        // skipping does nothing.
        if (currentSection == null || currentItem == null) {
            return;
        }
        List<FeedItem> items = currentSection.items;
        int index = items.indexOf(currentItem);
        if (index < 0) {
            return;
        }
        // Walks outward from the neighbour in the given direction, passing over items without an
        // audio URL; e.g. at index 3 with direction -1 it tries 2, 1, 0 and stops at the list's
        // start without wrapping.
        for (int i = index + direction; i >= 0 && i < items.size(); i += direction) {
            FeedItem item = items.get(i);
            if (item.getAudioURL() != null) {
                play(item, currentSection, direction > 0 ? "next" : "previous");
                return;
            }
        }
    }

    public FeedItem getCurrentFeedItem() {
        return currentItem;
    }

    public Section getCurrentSection() {
        return currentSection;
    }

    public AudioTrack getCurrentTrack() {
        return currentTrack;
    }

    /** Whether a track is loaded in the player (playing, paused or buffering). */
    public boolean hasActiveItem() {
        return active && currentTrack != null;
    }

    public boolean isPlaying() {
        return mediaPlayerService != null && mediaPlayerService.isPlaying();
    }

    public boolean isBuffering() {
        return mediaPlayerService != null && mediaPlayerService.isBuffering();
    }

    public boolean canSeek() {
        return mediaPlayerService != null && mediaPlayerService.mediaPlayer != null && mediaPlayerService.mediaPlayer.isReady();
    }

    public int getDuration() {
        return mediaPlayerService == null ? 0 : mediaPlayerService.getDuration();
    }

    public int getPosition() {
        return mediaPlayerService == null ? 0 : mediaPlayerService.getPosition();
    }

    /** Called by the service whenever its player changes state. */
    void onPlayerStateChanged(FLMediaPlayer.PlayerState state) {
        // Only STOPPED and EMPTY count as inactive, so PREPARING (buffering) and PAUSED still keep
        // the item active.
        boolean nowActive = state != FLMediaPlayer.PlayerState.STOPPED && state != FLMediaPlayer.PlayerState.EMPTY;
        if (nowActive != active) {
            active = nowActive;
            // Activity events fire only on a change, while PLAYERSTATE_CHANGED below fires for
            // every state, with the state as argument.
            notify(active ? AudioEvent.AUDIO_BECAME_ACTIVE : AudioEvent.AUDIO_BECAME_INACTIVE, null);
        }
        notify(AudioEvent.PLAYERSTATE_CHANGED, state);
    }

    /** Called when the service went away. */
    void onServiceGone() {
        mediaPlayerService = null;
        // MEDIAPLAYERSERVICE_UNREACHABLE is sent only when playback was active; an idle disconnect
        // just clears the reference.
        if (active) {
            active = false;
            notify(AudioEvent.MEDIAPLAYERSERVICE_UNREACHABLE, null);
        }
    }

    /** Counts the start of an item's playback in the usage stats. */
    public static void recordPlay(FeedItem item, Section section) {
        UsageEvent.create(UsageEvent.EventAction.playback, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.item_id, item.getId())
                .set(UsageEvent.CommonEventData.section_id, section == null ? null : section.tocSection.getRemoteid())
                .submit();
    }
}
