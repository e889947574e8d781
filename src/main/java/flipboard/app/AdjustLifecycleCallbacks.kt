package flipboard.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.adjust.sdk.`a_2$16`
import com.adjust.sdk.`a_2$6`
import com.adjust.sdk.e

/**
 * Lifecycle callbacks substitution for the Adjust SDK.
 */
class AdjustLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        val adjust = e.a()
        if (adjust.a()) {
            val handler = adjust.c
            // The flag on handler.f is cleared before the resume task is queued on handler.a, and
            // pause sets it back before queueing its own task.
            handler.f.c = false
            handler.a.a(`a_2$6`(handler))
        }
    }

    override fun onActivityPaused(activity: Activity) {
        val adjust = e.a()
        if (adjust.a()) {
            val handler = adjust.c
            handler.f.c = true
            handler.a.a(`a_2$16`(handler))
        }
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle?) {
    }
}
