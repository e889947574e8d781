package flipboard.service;

import flipboard.activities.FlipboardActivity2;
import flipboard.resources.AppResources;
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
            alert.setTitle(AppResources.ResString.under_construction_title);
            alert.setMessage(AppResources.ResString.under_construction_msg);
            alert.setPositiveButton(AppResources.ResString.ok_button);
            // The negative button opens the help center instead of just closing the dialog.
            alert.setNegativeButton(AppResources.ResString.help_button);
            alert.listener = new ConfirmDialogListener() {
                @Override
                public void onNegativeButtonClicked() {
                    HelpshiftHelper.showHelpCenter(activity);
                }
            };
            // Checks resumed a second time before showing the dialog; the dialog is set up in
            // between.
            if (activity.resumed) {
                alert.a(activity.d(), "maintenance");
            }
        }
    }

}
