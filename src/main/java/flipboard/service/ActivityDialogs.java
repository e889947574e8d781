/*
 * Shows and dismisses tagged dialog fragments on a FlipboardActivity2: an error alert under the
 * tag "error", a loading dialog under "loading", and dismissal of any tag. Each show or dismiss is
 * deferred through the manager singleton's post. The runnable acts only if the activity is still
 * marked resumed when it runs, so nothing is shown on or removed from a paused activity's fragment
 * manager. The tag strings are the shared state: a dialog shown here is found again with
 * findFragmentByTag and the same string. hasDialog is the synchronous check that keeps a second
 * loading dialog from being posted.
 */
package flipboard.service;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

import flipboard.activities.FlipboardActivity2;
import flipboard.app.R;
import flipboard.gui.video.AlertDialogBuilder;
import flipboard.gui.video.ConfirmDialogListener;
import flipboard.gui.video.LoadingDialog;

public final class ActivityDialogs {

    /**
     * A null activity makes this a no-op. When finishActivity is true, the activity hosting the
     * alert is finished once the alert is dismissed.
     */
    public static void showErrorDialog(final FlipboardActivity2 activity, final String title, final String message, final boolean finishActivity) {
        if (activity != null) {
            FlipboardManager.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (activity.resumed) {
                        // Any earlier error dialog is dismissed first, so a new error replaces the
                        // old one instead of stacking on top of it.
                        DialogFragment errorDialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("error");
                        if (errorDialog != null) {
                            errorDialog.dismiss();
                        }
                        AlertDialogBuilder builder = new AlertDialogBuilder();
                        builder.title = title;
                        builder.message = message;
                        builder.setPositiveButton(R.string.ok_button);

                        builder.listener = new ConfirmDialogListener() {
                            @Override
                            public void onDismiss(DialogFragment fragment) {
                                // The call to super keeps the base listener's dismiss handling.
                                // The activity is read from the fragment and is skipped if
                                // getActivity returns null, as it does for a detached fragment.
                                super.onDismiss(fragment);
                                if (finishActivity) {
                                    Activity fragmentActivity = fragment.getActivity();
                                    if (fragmentActivity != null) {
                                        fragmentActivity.finish();
                                    }
                                }
                            }
                        };
                        builder.show(activity.getSupportFragmentManager(), "error");
                    }
                }
            });
        }
    }

    public static void showLoadingDialog(final FlipboardActivity2 activity) {
        // The post is skipped when a fragment tagged "loading" is already present on a resumed
        // activity.
        if (activity != null && !hasDialog(activity, "loading")) {
            FlipboardManager.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog loadingDialog = new LoadingDialog();
                    if (activity.resumed) {
                        loadingDialog.setMessage(R.string.loading);
                        // Cancelling the loading dialog finishes the host activity and then
                        // dismisses the dialog. If the fragment has no activity, nothing happens.
                        loadingDialog.listener = new ConfirmDialogListener() {
                            @Override
                            public void onCancel(DialogFragment fragment) {
                                Activity fragmentActivity = fragment.getActivity();
                                if (fragmentActivity != null) {
                                    fragmentActivity.finish();
                                    fragment.dismiss();
                                }
                            }
                        };
                        loadingDialog.show(activity.getSupportFragmentManager(), "loading");
                    }
                }
            });
        }
    }

    /**
     * Dismisses the fragment with the given tag when the posted runnable runs. A paused activity
     * or an unknown tag leaves everything unchanged.
     */
    public static void dismissDialog(final FlipboardActivity2 activity, final String tag) {
        if (activity != null) {
            FlipboardManager.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (activity.resumed) {
                        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
                        if (fragment != null) {
                            fragment.dismiss();
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns false for a null or non-resumed activity, even if a fragment with the tag exists.
     */
    public static boolean hasDialog(final FlipboardActivity2 activity, final String tag) {
        return activity != null && activity.resumed && activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

}
