/*
 * Tracks the player's state on each transition: start, pause, stop and reset record it after the
 * super call returns, while PREPARING, PREPARED and STOPPED on completion are set from outside
 * through setState by MediaPlayerService, which shares the package.
 */
package flipboard.service.audio;

import android.media.MediaPlayer;

/**
 * A {@link MediaPlayer} that remembers which state it is in, since MediaPlayer itself can't be
 * asked (and throws when called in the wrong state).
 */
public class FLMediaPlayer extends MediaPlayer {

    /** The states of the player the app tells apart. */
    public enum PlayerState {
        EMPTY, PREPARING, PREPARED, STARTED, PAUSED, STOPPED
    }

    /**
     * A new player starts EMPTY.
     */
    private PlayerState state = PlayerState.EMPTY;

    public PlayerState getState() {
        return state;
    }

    void setState(PlayerState state) {
        this.state = state;
    }

    public boolean isPaused() {
        return state == PlayerState.PAUSED;
    }

    /** Prepared, started or paused: the player has a duration and position and can seek. */
    public boolean isReady() {
        return state == PlayerState.PREPARED || state == PlayerState.STARTED || state == PlayerState.PAUSED;
    }

    @Override
    public void start() {
        // The state is set after super, so if the call throws an IllegalStateException the
        // recorded state stays as it was.
        super.start();
        state = PlayerState.STARTED;
    }

    @Override
    public void pause() {
        super.pause();
        state = PlayerState.PAUSED;
    }

    @Override
    public void stop() {
        super.stop();
        state = PlayerState.STOPPED;
    }

    @Override
    public void reset() {
        super.reset();
        state = PlayerState.EMPTY;
    }
}
