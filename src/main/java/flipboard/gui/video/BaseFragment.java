package flipboard.gui.video;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;

/**
 * Base of the app's own dialog fragments: a DialogFragment that tells its listener when it is
 * cancelled or dismissed.
 */
public class BaseFragment extends DialogFragment {
    private DialogListener listener;

    public void setConfirmDialogListener(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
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
