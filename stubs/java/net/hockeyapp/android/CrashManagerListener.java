// Stand-in for HockeySDK's net.hockeyapp.android.CrashManagerListener (not served by any registry).
package net.hockeyapp.android;

public abstract class CrashManagerListener {
    public String getUserID() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    public boolean shouldAutoUploadCrashes() {
        return false;
    }

    public void onCrashesSent() {
    }

    public void onCrashesNotSent() {
    }
}
