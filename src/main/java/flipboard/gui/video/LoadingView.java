/*
 * Builds its children in code: a ProgressBar and then a TextView side by side, centred vertically.
 */
package flipboard.gui.video;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Content of the loading dialog: a spinning progress indicator beside a message.
 */
public class LoadingView extends LinearLayout {

    final TextView messageView;

    public LoadingView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 24dp in whole pixels, truncated: at density 2.0 this is 48px and at 1.5 it is 36px; the
        // same value also spaces the text from the spinner.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        addView(new ProgressBar(context));
        messageView = new TextView(context);
        messageView.setPadding(padding, 0, 0, 0);
        addView(messageView);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }
}
