/*
 * A TextView that implements FLTextIntf and can switch to white text and back, keeping the colours
 * it had before the switch.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.widget.TextView;
import android.util.AttributeSet;

/**
 * The app's text view. It can switch to light text for dark backgrounds ({@link #setInverted}).
 */
public class FLTextView extends TextView implements FLTextIntf {

    /** The colours the view had before it was inverted, restored when it is set back. */
    private ColorStateList normalColors;
    private boolean inverted;

    public FLTextView(Context context) {
        super(context);
    }

    public FLTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Shows white text when {@code inverted} (on a dark background), the view's own colours otherwise. */
    public void setInverted(boolean inverted) {
        // The early return keeps normalColors from being overwritten with white when inverted
        // twice. Example: blue text, then true saves blue and shows white; a second true changes
        // nothing; false restores blue.
        if (inverted == this.inverted) {
            return;
        }
        this.inverted = inverted;
        if (inverted) {
            normalColors = getTextColors();
            setTextColor(Color.WHITE);
        } else if (normalColors != null) {
            setTextColor(normalColors);
        }
    }

    /** Sets the text size in the given {@link android.util.TypedValue} unit. */
    public void applyTextSize(int unit, int size) {
        setTextSize(unit, size);
    }
}
