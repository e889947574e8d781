/*
 * Runnable that, on a resumed activity, shows a loading dialog with the authenticating message
 * under the tag "authenticating". On a paused activity it does nothing, and the dialog gets no
 * cancel listener.
 */
package flipboard.service;

import flipboard.activities.FlipboardActivity2;
import flipboard.app.R;
import flipboard.gui.video.LoadingDialog;

public final class AuthenticatingRunnable implements Runnable {

    final FlipboardActivity2 activity;

    public AuthenticatingRunnable(FlipboardActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.resumed) {
            LoadingDialog loadingDialog = new LoadingDialog();
            loadingDialog.setMessage(R.string.authenticating);
            loadingDialog.show(activity.getSupportFragmentManager(), "authenticating");
        }
    }
}
