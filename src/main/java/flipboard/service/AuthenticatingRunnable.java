package flipboard.service;

import flipboard.activities.FlipboardActivity2;
import flipboard.resources.AppResources;
import flipboard.gui.video.LoadingDialog;

public final class AuthenticatingRunnable implements Runnable {

    final FlipboardActivity2 activity;

    public AuthenticatingRunnable(FlipboardActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Shows the authenticating dialog only if the activity is resumed when this runs.
        if (activity.resumed) {
            LoadingDialog loadingDialog = new LoadingDialog();
            loadingDialog.setMessage(AppResources.ResString.authenticating);
            loadingDialog.a(activity.d(), "authenticating");
        }
    }
}
