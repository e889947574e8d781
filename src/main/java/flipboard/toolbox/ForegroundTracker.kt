package flipboard.toolbox

import android.app.Activity
import flipboard.toolbox.events.BufferedSubject

/**
 * A class which allows classes usually not hosted by an Activity (e.g. an Application) to
 * receive events which signal when the application has gone into the foreground or background.
 */
object ForegroundTracker {

    sealed class ActivityEvent(val activity: Activity) {
        class ForegroundEvent(activity: Activity) : ActivityEvent(activity)
        class BackgroundEvent(activity: Activity) : ActivityEvent(activity)
    }

    // Incremented by the callers when an activity starts
    @JvmField
    var activityCount = 0
    private val events = BufferedSubject<ActivityEvent>()

    fun notifyStarted(activity: Activity) {
        // Foreground is emitted on every start, not just the first, so subscribers may see
        // repeats.
        events.call(ActivityEvent.ForegroundEvent(activity))
    }

    @Synchronized
    fun notifyStopped(activity: Activity) : Boolean {
        // The count is decremented here but never incremented in this object, so callers must
        // increment it on start or it goes negative and background is never reported.
        activityCount--
        return if (activityCount == 0) {
            // Background fires only when the last started activity stops, carrying that activity.
            events.call(ActivityEvent.BackgroundEvent(activity))
            true
        } else {
            false
        }
    }

    /**
     * A negative count from unmatched stops also reads as foreground.
     */
    fun isInForeground(): Boolean = activityCount != 0

    val subject
        get() = events.events()
}
