/*
 * After the platform binds the check box row, the title is let wrap through the
 * FLPreference.wrapTitle helper shared with plain rows.
 */
package flipboard.gui.settings;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.view.View;

/**
 * A settings row with a check box whose title wraps onto more lines instead of being cut off.
 */
public class FLCheckBoxPreference extends CheckBoxPreference {

    public FLCheckBoxPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        // Runs after super so the title view is already bound when its line limit is lifted.
        super.onBindView(view);
        FLPreference.wrapTitle(view);
    }
}
