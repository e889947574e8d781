/*
 * A Button subclass with no behaviour of its own; its three constructors pass their arguments
 * straight through, as layout inflation needs.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's button.
 */
public class FLButton extends Button {

    public FLButton(Context context) {
        super(context);
    }

    public FLButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
