/*
 * Shows a spinner with a message in a dialog fragment without a title. onCreateDialog sets up the
 * window and the back-key rule, onCreateView builds a LoadingView and resolves the message once,
 * and showSuccess or showError later replace the text in place. The message field always holds the
 * current text, so a re-created view shows the latest one.
 */
package flipboard.gui.video;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A dialog fragment showing a {@link LoadingView} with a message while work is in progress.
 * Cancelling it (back or a touch outside, while cancelable) reports to the listener's onCancel.
 */
public class LoadingDialog extends BaseFragment {

    public String message;
    int messageRes;
    /** When false the back key does not close the dialog. */
    public boolean backDismissable = true;

    public void setMessage(int messageRes) {
        this.messageRes = messageRes;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must be requested before the content view is set, which DialogFragment does after this
        // method returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                // Returning true consumes the back key, both down and up, only when
                // backDismissable is false; every other key, and back otherwise, gets the usual
                // handling.
                return keyCode == KeyEvent.KEYCODE_BACK && !backDismissable;
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LoadingView view = new LoadingView(inflater.getContext());
        // The resolved text is stored back into message, so later calls find a string and skip the
        // resource.
        message = text(message, messageRes);
        view.setMessage(message);
        return view;
    }

    /** Replaces the progress text with the message telling that the work succeeded. */
    public void showSuccess(String message) {
        showOutcome(message);
    }

    /** Replaces the progress text with the message telling that the work failed. */
    public void showError(String message) {
        showOutcome(message);
    }

    private void showOutcome(String message) {
        // Saved first so that a view built later also shows it; when no view exists yet, only the
        // field changes.
        this.message = message;
        if (getView() instanceof LoadingView) {
            ((LoadingView) getView()).setMessage(message);
        }
    }
}
