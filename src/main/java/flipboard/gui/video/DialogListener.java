/*
 * Receives a dialog fragment's events; each callback gets the fragment itself, so one listener can
 * tell several dialogs apart.
 */
package flipboard.gui.video;

import android.support.v4.app.DialogFragment;

/**
 * Callbacks of the app's dialog fragments: the three buttons, a picked list item, cancel and
 * dismiss.
 */
public interface DialogListener {

    void onPositive(DialogFragment dialog);

    void onNegative(DialogFragment dialog);

    void onNeutral(DialogFragment dialog);

    void onItemSelected(DialogFragment dialog, int position);

    void onCancel(DialogFragment dialog);

    void onDismiss(DialogFragment dialog);
}
