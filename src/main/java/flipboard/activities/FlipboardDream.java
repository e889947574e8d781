/*
 * onDreamingStarted takes the cover stories section, sets the first fetch interval, subscribes to
 * the section's updates and starts two loops on the main-thread handler: fetch reschedules itself
 * with a growing wait, and showNext rotates stories every STORY_TIME. The update callback posts to
 * the same handler, so shown is read and changed only on the main thread. onDreamingStopped clears
 * everything posted and ends the subscription.
 */
package flipboard.activities;

import android.os.Handler;
import android.os.Looper;
import android.service.dreams.DreamService;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import flipboard.app.R;
import flipboard.model.ConfigSetting;
import flipboard.model.FeedItem;
import flipboard.service.ConfigLoader;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;
import rx.Subscription;
import rx.functions.Action1;

/**
 * The daydream (screen saver): shows the stories of the user's cover stories section one after the
 * other. While it dreams it fetches the section by the fetch policy of FlipboardDreamSettings, when
 * the feed is older than the config's DaydreamFeedFetchInterval (seconds); the wait doubles after
 * each fetch up to DaydreamFeedFetchIntervalMax.
 */
public class FlipboardDream extends DreamService {

    /** How long each story is shown, in ms. */
    static final long STORY_TIME = 10000;

    /**
     * Both loops and the update callback post here, so removeCallbacksAndMessages(null) stops them
     * all together.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Section section;
    private Subscription updates;
    private TextView titleView;
    private TextView sourceView;
    /** The index of the story shown, -1 before the first. */
    private int shown = -1;
    /** The wait before the next fetch, in ms. */
    private long fetchInterval;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A non-interactive dream ends when the user touches the screen.
        setInteractive(false);
        setFullscreen(true);
        setContentView(R.layout.dream);
        titleView = (TextView) findViewById(R.id.dream_title);
        sourceView = (TextView) findViewById(R.id.dream_source);
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        section = FlipboardManager.getInstance().getUser().getCoverStories();
        // The config gives seconds; for example, 300 becomes 300000 ms.
        fetchInterval = ConfigLoader.INSTANCE.getConfig().DaydreamFeedFetchInterval * 1000L;
        // A fetched feed shows its first story at once when none is shown yet.
        updates = section.updateListeners.events().subscribe(new Action1<Section.ItemResult>() {
            @Override
            public void call(Section.ItemResult result) {
                if (result instanceof Section.ItemResult.SuccessResult) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only the first story is shown early; later fetches leave the
                            // rotation timing alone.
                            if (shown < 0) {
                                showNext.run();
                            }
                        }
                    });
                }
            }
        });
        // fetch runs at once with the first interval, and showNext shows a cached story right away
        // if there is one; with none, the update callback shows the first one as soon as a fetch
        // succeeds.
        fetch.run();
        showNext.run();
    }

    @Override
    public void onDreamingStopped() {
        // A null token removes every runnable and message, stopping both loops.
        handler.removeCallbacksAndMessages(null);
        if (updates != null) {
            updates.unsubscribe();
        }
        super.onDreamingStopped();
    }

    /** Fetches the section when the policy allows it and the feed is older than the interval, then waits longer. */
    final Runnable fetch = new Runnable() {
        @Override
        public void run() {
            FlipboardDreamSettings.FetchPolicy policy = FlipboardDreamSettings.getFetchPolicy();
            boolean allowed = policy == FlipboardDreamSettings.FetchPolicy.ALWAYS
                    || (policy == FlipboardDreamSettings.FetchPolicy.WIFI_ONLY && FlipboardManager.getInstance().getNetworkManager2().isOnWifi());
            if (allowed) {
                SectionUpdater.updateSection(section, false, fetchInterval, null, false, SectionUpdater.DEFAULT_LIMIT);
            }
            // The next run is posted with the current wait before it grows. With an interval of 60
            // s and a maximum of 300 s, the waits are 60, 120, 240, 300, 300 s and so on.
            handler.postDelayed(this, fetchInterval);
            ConfigSetting config = ConfigLoader.INSTANCE.getConfig();
            // The maximum is read from the config on every run.
            fetchInterval = Math.min(fetchInterval * 2, config.DaydreamFeedFetchIntervalMax * 1000L);
        }
    };

    /** Shows the next story of the section (the first after the last), and the one after that in a while. */
    final Runnable showNext = new Runnable() {
        @Override
        public void run() {
            // Drops any pending run first, so a call from the update callback does not leave two
            // timers going.
            handler.removeCallbacks(this);
            List<FeedItem> stories = new ArrayList<>();
            for (FeedItem item : section.getItems()) {
                // Items without a title are skipped.
                if (item.getTitle() != null) {
                    stories.add(item);
                }
            }
            if (!stories.isEmpty()) {
                // Wraps to the first story after the last; for example, with 5 stories, shown 4
                // becomes 0.
                shown = (shown + 1) % stories.size();
                FeedItem story = stories.get(shown);
                titleView.setText(story.getTitle());
                sourceView.setText(story.getSourceDomain());
            }
            // Rescheduled even when there are no stories, so the screen keeps checking for them.
            handler.postDelayed(this, STORY_TIME);
        }
    };
}
