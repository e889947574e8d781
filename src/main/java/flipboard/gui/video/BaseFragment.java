/*
 * Shared base of the app's dialog fragments. It holds the DialogListener, resolves texts given
 * either as a string or as a resource id, and forwards cancel and dismiss to the listener after
 * DialogFragment's own handling.
 */
package flipboard.gui.video;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's own dialog fragments: a DialogFragment that tells its listener when it is
 * cancelled or dismissed.
 */
public class BaseFragment extends DialogFragment {
    public DialogListener listener;

    public void setConfirmDialogListener(DialogListener listener) {
        this.listener = listener;
    }

    public void show(FragmentActivity activity, String tag) {
        show(activity.getSupportFragmentManager(), tag);
    }

    /** The text, or else the string resource res (0: none). */
    String text(String text, int res) {
        if (text != null) {
            return text;
        }
        // A string wins over a resource; with neither (null and 0) the result is null, which
        // callers treat as absent. getString needs the fragment to be attached.
        return res != 0 ? getString(res) : null;
    }

    /** A dialog whose show is still pending (never added) has nothing to dismiss. */
    @Override
    public void dismiss() {
        if (getFragmentManager() != null) {
            super.dismiss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // super runs first, so the fragment's own cancel handling is done before the listener
        // hears of it.
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel(this);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss(this);
        }
    }
}
