/*
 * Empty implementation of every DialogListener callback, so a caller subclasses it and overrides
 * only the events it needs; since it is abstract it is always used through such a subclass.
 */
package flipboard.gui.video;

import android.support.v4.app.DialogFragment;

/**
 * A {@link DialogListener} that does nothing on every callback; callers override the ones they
 * need.
 */
public abstract class ConfirmDialogListener implements DialogListener {

    @Override
    public void onPositive(DialogFragment dialog) {
    }

    @Override
    public void onNegative(DialogFragment dialog) {
    }

    @Override
    public void onNeutral(DialogFragment dialog) {
    }

    @Override
    public void onItemSelected(DialogFragment dialog, int position) {
    }

    @Override
    public void onCancel(DialogFragment dialog) {
    }

    @Override
    public void onDismiss(DialogFragment dialog) {
    }
}
