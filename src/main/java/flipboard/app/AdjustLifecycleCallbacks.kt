/*
 * Forwards activity resume and pause events to the default Adjust instance so the SDK can track
 * the app's foreground sessions; every other lifecycle callback does nothing.
 */
package flipboard.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.adjust.sdk.Adjust

/**
 * Lifecycle callbacks substitution for the Adjust SDK.
 */
class AdjustLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    /**
     * Runs on every activity resume, so moving between activities gives a pause on the old one and
     * then a resume on the new one.
     */
    override fun onActivityResumed(activity: Activity) {
        val adjust = Adjust.getDefaultInstance()
        adjust.onResume()
    }

    override fun onActivityPaused(activity: Activity) {
        val adjust = Adjust.getDefaultInstance()
        adjust.onPause()
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle?) {
    }
}
