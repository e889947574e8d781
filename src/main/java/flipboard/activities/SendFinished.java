/*
 * Dismisses the "uploading" dialog that send() showed, when the send ends in a relogin prompt
 * instead of a success or an error.
 */
package flipboard.activities;

import android.support.v4.app.DialogFragment;

final class SendFinished implements Runnable {
    final SendCallback callback;

    SendFinished(SendCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        DialogFragment dialog = (DialogFragment) callback.fragment.fragmentManager.findFragmentByTag("uploading");
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
