/*
 * Shows a simple error dialog over an activity, and can close that activity once the dialog goes
 * away.
 */
package flipboard.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import flipboard.app.R;

/** Error dialogs shown over an activity. */
public final class DialogHelper {
    private DialogHelper() {
    }

    /**
     * Shows an error with an OK button; when {@code finishActivity} is true, closing the dialog
     * also finishes the activity.
     */
    public static void showError(final Activity activity, String title, String message, final boolean finishActivity) {
        // A finishing activity gets no dialog, so nothing is shown and the finishActivity flag has
        // no effect.
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // onDismiss runs however the dialog closes, whether by OK, back or
                        // otherwise, so every way of closing it finishes the activity when the
                        // flag is set.
                        if (finishActivity) {
                            activity.finish();
                        }
                    }
                })
                .show();
    }
}
