/*
 * Decides per item whether a metered article is free, counted or blocked, and keeps per-service
 * session state and recent reads in SharedPreferences between calls. Each call loads the session
 * start, count and read set, restarts an elapsed session, prunes old reads, decides, and writes
 * everything back.
 */
package flipboard.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import flipboard.model.ConfigService;
import flipboard.model.FeedItem;

/**
 * Article metering: a reader without access to a partner's content may read at most
 * meteringMaxArticleCountPerSession of its metered articles per session, a session being
 * meteringUnitsPerSession times meteringTimeUnit ("hour", "day", "week" or "month"), as the
 * partner's ConfigService says (its defaults when the partner has no config: 3 a day). An article
 * once read may be opened again without counting until meteringReadArticleExpirationTime
 * (seconds) has passed. Past the limit every new article meets the roadblock until the session
 * ends. The reads are kept in the "metering" preferences, per partner service.
 */
public final class MeteringHelper {

    public enum MeteringResult {
        /** Free to read. */
        NONE,
        /** Readable, counted against the limit: the interstitial tells how many are left. */
        INTERSTITIAL,
        /** The limit is reached: not readable. */
        ROADBLOCK
    }

    /** How the user left a metering page. */
    public enum ExitMethod {
        cancel
    }

    /** How a metering page is displayed. */
    public enum DisplayStyle {
        interstitialPage
    }

    private static final String PREFS_NAME = "metering";

    private MeteringHelper() {
    }

    /**
     * Decides whether the item may be read and, when it counts against the limit, records the
     * read. Items not metered, or that the server says the user can read, are free.
     */
    public static synchronized MeteringResult getMeteringResult(Context context, FeedItem item) {
        if (!item.getMeteringEnabled() || item.getCanRead()) {
            return MeteringResult.NONE;
        }
        ConfigService config = item.getContentConfigService();
        if (config == null) {
            config = new ConfigService();
        }
        String service = item.getContentService() != null ? item.getContentService() : item.getPartnerID();
        // Items with neither a content service nor a partner id all share one set of counters.
        String key = service != null ? service : "";
        long now = System.currentTimeMillis();

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Missing keys default to 0, so the first call always finds the session elapsed and starts
        // a new one at now.
        long sessionStart = prefs.getLong(key + ".session_start", 0);
        int sessionCount = prefs.getInt(key + ".session_count", 0);
        // Example: unit "week" with 2 units gives 2 × 604,800,000 = 1,209,600,000 ms. Math.max
        // turns a unit count of 0 or less into 1.
        long sessionLength = unitMillis(config.meteringTimeUnit) * Math.max(1, config.meteringUnitsPerSession);
        // A stored start in the future, as after the clock moves back, also restarts the session,
        // so a session cannot stay open past its length.
        if (now - sessionStart >= sessionLength || now < sessionStart) {
            sessionStart = now;
            sessionCount = 0;
        }

        // Reads are stored as "time millis:item id"; expired ones are dropped.
        long expiry = config.meteringReadArticleExpirationTime * DateUtils.SECOND_IN_MILLIS;
        Set<String> reads = new HashSet<>();
        boolean alreadyRead = false;
        for (String entry : prefs.getStringSet(key + ".reads", Collections.<String>emptySet())) {
            int colon = entry.indexOf(':');
            // Entries with no colon, nothing before it, or an unparsable time are skipped and so
            // are also removed on write.
            if (colon <= 0) {
                continue;
            }
            long readAt;
            try {
                readAt = Long.parseLong(entry.substring(0, colon));
            } catch (NumberFormatException e) {
                continue;
            }
            if (now - readAt >= expiry) {
                continue;
            }
            reads.add(entry);
            if (entry.substring(colon + 1).equals(item.getId())) {
                alreadyRead = true;
            }
        }

        MeteringResult result;
        // A re-read within the expiration window is free: it neither increments the session count
        // nor adds a second entry.
        if (alreadyRead) {
            result = MeteringResult.NONE;
        } else if (sessionCount >= config.meteringMaxArticleCountPerSession) {
            result = MeteringResult.ROADBLOCK;
        } else {
            reads.add(now + ":" + item.getId());
            sessionCount++;
            // reads spans all unexpired reads, not just this session. With a minimum of 2, the
            // third kept read returns INTERSTITIAL and the earlier ones NONE.
            result = reads.size() > config.minimumReadArticlesBeforeMeteringShown
                    ? MeteringResult.INTERSTITIAL : MeteringResult.NONE;
        }

        // Written on every metered call, roadblocks included, so session restarts and pruning
        // persist; apply writes asynchronously.
        prefs.edit()
                .putLong(key + ".session_start", sessionStart)
                .putInt(key + ".session_count", sessionCount)
                .putStringSet(key + ".reads", reads)
                .apply();
        return result;
    }

    /**
     * Unknown or null units fall back to a day, and a month is a fixed 30 days.
     */
    private static long unitMillis(String unit) {
        if ("hour".equals(unit)) {
            return DateUtils.HOUR_IN_MILLIS;
        } else if ("week".equals(unit)) {
            return DateUtils.WEEK_IN_MILLIS;
        } else if ("month".equals(unit)) {
            return 30 * DateUtils.DAY_IN_MILLIS;
        }
        return DateUtils.DAY_IN_MILLIS;
    }
}
