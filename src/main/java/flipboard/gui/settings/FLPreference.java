/*
 * After the platform binds a plain settings row, its title view is switched off single line; the
 * static helper is shared with FLCheckBoxPreference.
 */
package flipboard.gui.settings;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.widget.TextView;

/**
 * A settings row whose title wraps onto more lines instead of being cut off.
 */
public class FLPreference extends Preference {

    public FLPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        wrapTitle(view);
    }

    /** Lets the title of a bound settings row wrap onto more lines. */
    static void wrapTitle(View view) {
        TextView title = (TextView) view.findViewById(android.R.id.title);
        // A row layout without android.R.id.title is left alone.
        if (title != null) {
            // Lifting the one-line limit lets a long title take as many lines as it needs.
            title.setSingleLine(false);
        }
    }
}
