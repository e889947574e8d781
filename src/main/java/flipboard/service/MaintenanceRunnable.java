/*
 * Runnable that, on a resumed activity, shows the under-construction alert under the tag
 * "maintenance" with OK and help buttons. The help button opens the help center through the helper
 * class. On a paused activity nothing is shown.
 */
package flipboard.service;

import flipboard.activities.FlipboardActivity2;
import flipboard.app.R;
import flipboard.gui.video.AlertDialogBuilder;
import flipboard.gui.video.ConfirmDialogListener;
import flipboard.util.HelpshiftHelper;

public final class MaintenanceRunnable implements Runnable {

    final FlipboardActivity2 activity;

    public MaintenanceRunnable(FlipboardActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.resumed) {
            AlertDialogBuilder alert = new AlertDialogBuilder();
            alert.setTitle(R.string.under_construction_title);
            alert.setMessage(R.string.under_construction_msg);
            alert.setPositiveButton(R.string.ok_button);
            alert.setNegativeButton(R.string.help_button);
            alert.listener = new ConfirmDialogListener() {
                @Override
                public void onNegative(android.support.v4.app.DialogFragment dialog) {
                    HelpshiftHelper.showHelpCenter(activity);
                }
            };
            // resumed is checked again just before show, after the dialog and its listener have
            // been built.
            if (activity.resumed) {
                alert.show(activity.getSupportFragmentManager(), "maintenance");
            }
        }
    }

}
