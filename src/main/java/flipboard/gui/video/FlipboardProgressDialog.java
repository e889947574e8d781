/*
 * A horizontal progress dialog whose maximum is fixed at 100, so setProgress takes a percentage;
 * the resource constructor resolves its message at once.
 */
package flipboard.gui.video;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A horizontal progress bar dialog with a message, reporting progress from 0 to 100.
 */
public class FlipboardProgressDialog extends ProgressDialog {

    public FlipboardProgressDialog(Context context, String message) {
        super(context);
        setProgressStyle(STYLE_HORIZONTAL);
        setMax(100);
        setMessage(message);
    }

    public FlipboardProgressDialog(Context context, int messageRes) {
        this(context, context.getString(messageRes));
    }
}
