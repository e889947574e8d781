/*
 * Turns ForegroundTracker's events into Started and Stopped for the activity concerned. Resumed
 * events are dropped, background events become Stopped, and every other event becomes Started.
 */
package flipboard.toolbox

import android.app.Activity
import rx.Observable

/**
 * The app's foreground and background events as views observe them: an activity start brings the
 * app to the foreground (Started), the stop of the last started activity sends it to the background
 * (Stopped). Built on ForegroundTracker's events.
 */
object AppStateHelper {
    sealed class ActivityEvent(val activity: Activity) {
        class Started(activity: Activity) : ActivityEvent(activity)
        class Stopped(activity: Activity) : ActivityEvent(activity)
    }

    @JvmStatic
    val events: Observable<ActivityEvent>
        get() = ForegroundTracker.subject.filter { it !is ForegroundTracker.ActivityEvent.Resumed }.map { event ->
            when (event) {
                is ForegroundTracker.ActivityEvent.BackgroundEvent -> ActivityEvent.Stopped(event.activity)
                else -> ActivityEvent.Started(event.activity)
            }
        }
}
