// Stand-in for the snackbar library's com.snackbar.widget.SnackbarBuilder (not served by any registry):
// collects what a snackbar shows (text, colours, typefaces, action, listeners, duration, the view it is
// attached to); SnackbarManager.show displays it.
package com.snackbar.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import com.snackbar.widget.listeners.SnackbarActionListener;
import com.snackbar.widget.listeners.SnackbarDismissListener;

public class SnackbarBuilder {

    public enum Duration {
        LENGTH_SHORT(2000), LENGTH_LONG(3500), LENGTH_INDEFINITE(-1);

        public final long millis;

        Duration(long millis) {
            this.millis = millis;
        }
    }

    public final Context context;
    public Duration duration = Duration.LENGTH_SHORT;
    public int backgroundColorRes;
    public int textRes;
    public int textColorRes;
    public Typeface typeface;
    public int actionTextRes;
    public int actionTextColorRes;
    public Typeface actionTypeface;
    public SnackbarActionListener actionListener;
    public SnackbarDismissListener dismissListener;
    public View attachTo;
    public boolean animated = true;

    private SnackbarBuilder(Context context) {
        this.context = context;
    }

    public static SnackbarBuilder make(Context context) {
        return new SnackbarBuilder(context);
    }

    public SnackbarBuilder backgroundColor(int colorRes) {
        backgroundColorRes = colorRes;
        return this;
    }

    public SnackbarBuilder text(int textRes) {
        this.textRes = textRes;
        return this;
    }

    public SnackbarBuilder textColor(int colorRes) {
        textColorRes = colorRes;
        return this;
    }

    public SnackbarBuilder actionText(int textRes) {
        actionTextRes = textRes;
        return this;
    }

    public SnackbarBuilder actionTextColor(int colorRes) {
        actionTextColorRes = colorRes;
        return this;
    }

    public SnackbarBuilder attachTo(View view) {
        attachTo = view;
        return this;
    }
}
