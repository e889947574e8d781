/*
 * The instance is stored in attachBaseContext, the earliest hook, so ensureInitialized can run
 * from content providers created before onCreate. onCreate calls it again for processes where that
 * did not happen, then registers lifecycle callbacks. ForegroundCallbacks counts started
 * activities in ForegroundTracker.activityCount under the lock of ForegroundTracker.INSTANCE and
 * forwards start, resume and stop events to it.
 */
package flipboard.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import flipboard.toolbox.ForegroundTracker;

/**
 * The application. {@link CoreInitializer} sets up the core services; this class makes sure they
 * are set up in processes where that provider did not run, and reports activities starting and
 * stopping to {@link ForegroundTracker}.
 */
public class FlipboardApplication extends Application {

    private static FlipboardApplication instance;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set before any content provider is created, so ensureInitialized works from them.
        instance = this;
    }

    /** The application, from the moment its context is attached, before any provider or receiver exists. */
    public static FlipboardApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ensureInitialized();
        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
        registerActivityLifecycleCallbacks(new ForegroundCallbacks());
    }

    /**
     * Initializes the core services if that has not happened yet in this process; a no-op once they
     * are initialized.
     */
    public static void ensureInitialized() {
        // Does nothing while instance is still null, that is, before attachBaseContext has run.
        if (!CoreInitializer.isInitialized() && instance != null) {
            CoreInitializer.initialize(instance);
        }
    }

    /** Counts started activities, so the app knows whether it is in the foreground. */
    private static final class ForegroundCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // activityCount is a shared static field, so the increment holds the
            // ForegroundTracker.INSTANCE lock.
            synchronized (ForegroundTracker.INSTANCE) {
                ForegroundTracker.activityCount++;
            }
            // By the time notifyStarted runs, the count already includes this activity.
            ForegroundTracker.INSTANCE.notifyStarted(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            ForegroundTracker.INSTANCE.notifyResumed(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Stops are forwarded as they happen; this class does not change the count on a stop.
            ForegroundTracker.INSTANCE.notifyStopped(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
