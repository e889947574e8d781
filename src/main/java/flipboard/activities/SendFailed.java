/*
 * Reports a failed send on the UI thread. It does nothing unless the activity exists and is
 * resumed. Otherwise it closes the "uploading" dialog from send() and shows an error alert.
 */
package flipboard.activities;

import android.support.v4.app.DialogFragment;

import flipboard.app.R;
import flipboard.gui.video.AlertDialogBuilder;
import flipboard.service.FlipboardManager;

final class SendFailed implements Runnable {
    final SendCallback callback;

    SendFailed(SendCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        FlipboardActivity2 activity = callback.fragment.getFlipboardActivity();
        if (activity != null && activity.resumed) {
            DialogFragment dialog = (DialogFragment) callback.fragment.fragmentManager.findFragmentByTag("uploading");
            if (dialog != null) {
                dialog.dismiss();
            }

            String msgStr;
            // The message depends on two things: whether a reference was being shared or a new
            // post composed, and whether the network is connected. That gives four texts, for
            // example share_error_offline when sharing while offline.
            if (callback.fragment.reference != null) {
                msgStr = activity.getString(FlipboardManager.getInstance()
                        .getNetworkManager2().isConnected() ? R.string.share_error_generic : R.string.share_error_offline);
            } else {
                msgStr = activity.getString(FlipboardManager.getInstance()
                        .getNetworkManager2().isConnected() ? R.string.compose_error_generic : R.string.compose_error_offline);
            }

            AlertDialogBuilder alert = new AlertDialogBuilder();
            // The title uses the same share-or-compose split as the message.
            alert.setTitle(callback.fragment.reference != null ? R.string.share_error_title : R.string.compose_error_title);
            alert.message = msgStr;
            alert.setPositiveButton(R.string.ok_button);
            alert.show(callback.fragment.fragmentManager, "error");
        }
    }
}
