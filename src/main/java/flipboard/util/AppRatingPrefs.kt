/*
 * Stores in the app's shared preferences the signals that decide whether a user is ready to be
 * asked for a rating: the time of the last crash, detail views since that crash, and recent launch
 * timestamps. recordCrash restarts the crash clock and the view count. incrementDetailViews and
 * recordAppLaunch add to the counts, and isHappyUser checks them against thresholds from
 * ConfigLoader. A separate in-memory crash flag is set by markCrashed and read-and-cleared by
 * consumeCrashFlag under the object's lock.
 */
package flipboard.util

import android.annotation.SuppressLint
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager

object AppRatingPrefs {

    private var crashMarked = false
    @JvmField var detailViewsKey = "happy_user_key_detail_views_since_last_crash"
    @JvmField var rateStateKey = "rate_state"
    @JvmField var yesValue = "yes"
    @JvmField var noValue = "no"
    @JvmField var laterValue = "later"
    @JvmField var rateLaunchKey = "rate_launch"
    @JvmField var rateTimeKey = "rate_time"
    private var lastCrashKey = "happy_user_key_last_crash"
    private var launchesKey = "active_user_key_app_launches"

    @JvmStatic
    @SuppressLint("CommitPrefEdits")
    fun recordCrash() {
        // commit() writes synchronously, so the crash time is stored before this returns. Removing
        // the view count makes the next increment start again from zero.
        FlipboardManager.instance.preferences.edit()
                .putLong(lastCrashKey, System.currentTimeMillis())
                .remove(detailViewsKey).commit()
    }

    /** Forgets the rating answer, so the rate-me prompt can show again. */
    @JvmStatic
    fun resetRateMeState() {
        FlipboardManager.instance.preferences.edit().remove(rateStateKey).remove(rateLaunchKey).remove(rateTimeKey).apply()
    }

    @JvmStatic
    fun incrementDetailViews() {
        // A missing key reads as 0, so the first call stores 1.
        FlipboardManager.instance.preferences.edit().putInt(detailViewsKey, FlipboardManager.instance.preferences.getInt(detailViewsKey, 0) + 1).apply()
    }

    @JvmStatic
    fun recordAppLaunch() {
        // Each entry is a launch time in epoch millis stored as a string, because
        // SharedPreferences sets hold only strings.
        val previousLaunches = FlipboardManager.instance.preferences.getStringSet(launchesKey, HashSet<String>())
        val setting = ConfigLoader.getConfig()
        // Keeps only launches inside the configured window; with a period of 7 days the window is
        // 604,800,000 ms. A non-numeric entry makes parseLong throw.
        val set = previousLaunches
                .map { java.lang.Long.parseLong(it.toString()) }
                .filter { System.currentTimeMillis() - it < 1000L * 60 * 60 * 24 * setting.ActiveUserMinimumAppUsesPeriod }.toMutableList()

        set.add(System.currentTimeMillis())
        // Because this is a set, two launches recorded in the same millisecond collapse into one
        // entry.
        FlipboardManager.instance.preferences.edit().putStringSet(launchesKey, set.map { it.toString() }.toSet()).apply()
    }

    @JvmStatic
    fun isHappyUser(): Boolean {
        val prefs = FlipboardManager.instance.preferences
        val setting = ConfigLoader.getConfig()

        var lastCrashTime = prefs.getLong(lastCrashKey, 0)
        // A missing crash time counts as a crash now and is saved, so a fresh install must wait
        // the full minimum days before it qualifies.
        if (lastCrashTime == 0L) {
            lastCrashTime = System.currentTimeMillis()
            FlipboardManager.instance.preferences.edit().putLong(lastCrashKey, lastCrashTime).apply()
        }

        // For example, with a 3-day minimum, at least 259,200,000 ms must have passed since the
        // stored crash time.
        if (System.currentTimeMillis() - lastCrashTime < 1000L * 60 * 60 * 24 * setting.HappyUserMinimumDaysSinceLastCrash) {
            return false
        }

        if (prefs.getInt(detailViewsKey, 0) < setting.HappyUserMinimumDetailViewsSinceLastCrash) {
            return false
        }

        if (setting.HappyUserHasOwnLocale && !ShareUtil.shouldShowClearWarning()) {
            return false
        }

        // Counts the set as it was pruned at the last recordAppLaunch, so entries that have aged
        // out since then still count here.
        val launches = FlipboardManager.instance.preferences.getStringSet(launchesKey, setOf<String>()).size
        return launches >= setting.ActiveUserMinimumAppUsesLastPeriod
    }

    @JvmStatic
    @Synchronized
    fun markCrashed() {
        crashMarked = true
    }

    @JvmStatic
    @Synchronized
    fun consumeCrashFlag(): Boolean {
        // Read and clear happen under one lock, so a marked crash is returned as true to only one
        // caller.
        val result = crashMarked
        crashMarked = false
        return result
    }
}
