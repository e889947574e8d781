/*
 * Wraps an AlertDialog.Builder: create sets the title and message, the add methods attach buttons
 * to the builder's positive, neutral and negative slots and return this for chaining, and show
 * builds and displays the dialog.
 */
package flipboard.gui;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A message dialog with up to two action buttons and a cancel button, built step by step:
 * {@code create}, {@code addButton} (first one is the main button), {@code addCancelButton}, {@code show}.
 */
public class SimpleAlertDialog {

    private final AlertDialog.Builder builder;
    private int buttonCount;

    private SimpleAlertDialog(Context context, CharSequence title, CharSequence message) {
        builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message);
    }

    public static SimpleAlertDialog create(Context context, CharSequence title, CharSequence message) {
        return new SimpleAlertDialog(context, title, message);
    }

    /** Adds an action button that runs {@code onClick} and closes the dialog. */
    public SimpleAlertDialog addButton(int textResId, Runnable onClick) {
        // The first action goes to the positive slot and later ones to the neutral slot; a third
        // call sets the neutral slot again, replacing the second button.
        if (buttonCount == 0) {
            builder.setPositiveButton(textResId, (dialog, which) -> onClick.run());
        } else {
            builder.setNeutralButton(textResId, (dialog, which) -> onClick.run());
        }
        buttonCount++;
        return this;
    }

    /** Adds a button that only closes the dialog. */
    public SimpleAlertDialog addCancelButton(int textResId) {
        // A null listener still closes the dialog, since an AlertDialog dismisses itself on a
        // button click.
        builder.setNegativeButton(textResId, null);
        return this;
    }

    public AlertDialog show() {
        return builder.show();
    }
}
