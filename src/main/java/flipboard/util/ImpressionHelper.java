/*
 * Keeps one boolean and a start time. Only changes of the active flag call the listener, always as
 * onImpression followed later by onPlaybackProgress.
 */
package flipboard.util;

import android.os.SystemClock;

/**
 * Splits a view's life into impression periods: each time the view becomes active (on screen, on
 * the current page) the listener gets onImpression, and when it stops being active it gets
 * onPlaybackProgress with how long, in milliseconds, the period lasted. Setting the same state
 * again changes nothing.
 */
public class ImpressionHelper {

    public interface Listener {
        void onImpression();

        void onPlaybackProgress(long activeMillis);
    }

    private final Listener listener;
    private boolean active;
    private long activeSince;

    public ImpressionHelper(Listener listener) {
        this.listener = listener;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        // The helper starts inactive, so a first setActive(false) reports nothing.
        if (active == this.active) {
            return;
        }
        this.active = active;
        if (active) {
            // elapsedRealtime counts sleep too; going active at 1000 and inactive at 4500 reports
            // 3500.
            activeSince = SystemClock.elapsedRealtime();
            listener.onImpression();
        } else {
            listener.onPlaybackProgress(SystemClock.elapsedRealtime() - activeSince);
        }
    }
}
