package flipboard.toolbox

import android.app.Activity
import flipboard.toolbox.events.BufferedSubject

/**
 * A class which allows classes usually not hosted by an Activity (e.g. an Application) to
 * receive events which signal when the application has gone into the foreground or background.
 */
object ForegroundTracker {

    sealed class ActivityEvent(@JvmField val activity: Activity) {
        class ForegroundEvent(activity: Activity) : ActivityEvent(activity)
        class BackgroundEvent(activity: Activity) : ActivityEvent(activity)
        class Resumed(activity: Activity) : ActivityEvent(activity)
    }

    // Incremented by the callers when an activity starts
    @JvmField
    var activityCount = 0
    private val events = BufferedSubject<ActivityEvent>()

    fun notifyStarted(activity: Activity) {
        // Foreground is emitted on every start, not just the first, so subscribers may see
        // repeats.
        events.emit(ActivityEvent.ForegroundEvent(activity))
    }

    fun notifyResumed(activity: Activity) = events.emit(ActivityEvent.Resumed(activity))

    @Synchronized
    fun notifyStopped(activity: Activity) : Boolean {
        // The count is decremented here but never incremented in this object, so callers must
        // increment it on start or it goes negative and background is never reported.
        activityCount--
        return if (activityCount == 0) {
            // Background fires only when the last started activity stops, carrying that activity.
            events.emit(ActivityEvent.BackgroundEvent(activity))
            true
        } else {
            false
        }
    }

    /**
     * A negative count from unmatched stops also reads as foreground.
     */
    @JvmStatic fun isInForeground(): Boolean = activityCount != 0

    /** Started app screens not yet stopped, as the screens count themselves. */
    @JvmField var startedCount = 0
    @JvmField val instance = this
    @Synchronized fun onActivityStopped(activity: Activity) { if (startedCount > 0) startedCount-- }

    val subject
        get() = events.events()
}
