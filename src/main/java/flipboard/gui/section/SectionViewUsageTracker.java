/*
 * Keeps the counters and clock readings for one visit to a section. startTime and pauseTime are
 * SystemClock.elapsedRealtime readings, so changes to the wall clock do not shift the measured
 * span. resume moves startTime forward by the paused span, and getLayoutTimeSpent measures from
 * startTime to either the pause moment or now. Seen items go into an insertion-ordered set, so a
 * repeated item counts once and keeps its first place. Time spent in other screens travels on the
 * static eventBus, which observeTimeSpent exposes as an Observable.
 */
package flipboard.gui.section;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.toolbox.events.BufferedSubject;
import rx.Observable;

/**
 * Counts what the user does during one visit to a section (flips, taps, items seen) and how long
 * the section's layout was on screen, for the section's "viewed" usage event. Time spent in
 * screens opened from the section (videos, audio, compose) is posted on {@link #eventBus} by those
 * screens and added by the section view as extra time.
 */
public final class SectionViewUsageTracker {

    /** Time spent outside the layout for a section, keyed by the section's remote id. */
    public static final BufferedSubject<SectionKey> eventBus = new BufferedSubject<>();

    /**
     * Public counters; this class itself never changes them.
     */
    public int flipCount;
    public int tapCount;
    /** Elapsed-realtime at which the layout was entered. */
    public long startTime;
    /** Elapsed-realtime at which the visit was paused; meaningful while {@link #isPaused}. */
    public long pauseTime;
    /**
     * This class never sets it to true; resume only clears it.
     */
    public boolean isPaused;
    /** Time spent on the section in other screens, added to the layout time. */
    public long extraTimeSpent;
    /** The items that were on screen during the visit, each counted once. */
    public final Set<FeedItem> itemsSeen = new LinkedHashSet<>();
    /** The items whose pagebox impression was already reported during the visit. */
    public final List<FeedItem> shownItems = new ArrayList<>();

    /**
     * The bus is static, so every subscriber shares one stream of events from all sections.
     */
    public static Observable<SectionKey> observeTimeSpent() {
        return eventBus.events();
    }

    /**
     * Ends a pause: the paused span is left out of the layout time by moving the start forward.
     */
    public void resume() {
        if (isPaused) {
            // Example: entered at 1000, paused at 5000, resumed at 8000 gives startTime 4000, so
            // at 9000 the layout time is 5000 and the 3000 spent paused are left out.
            startTime += SystemClock.elapsedRealtime() - pauseTime;
            isPaused = false;
        }
    }

    /**
     * @return how long the layout has been on screen since it was entered, pauses excepted
     */
    public long getLayoutTimeSpent() {
        // While paused the end is frozen at pauseTime, so repeated calls return the same value
        // until resume.
        long end = isPaused ? pauseTime : SystemClock.elapsedRealtime();
        return end - startTime;
    }

    /**
     * Records an item shown at a position of a view that holds several items (0 for the view's
     * own item).
     */
    public void trackView(Section section, FeedItem item, int index) {
        // A null item is ignored, and adding an item already in the set leaves it unchanged.
        if (item != null) {
            itemsSeen.add(item);
        }
    }

    /**
     * Records an item shown as a page of its own.
     */
    public void trackItemViewed(Section section, FeedItem item) {
        // Shares itemsSeen with trackView, so an item recorded both ways still counts once.
        if (item != null) {
            itemsSeen.add(item);
        }
    }
}
