/*
 * Adds no behaviour of its own: the three constructors match the standard view constructor shapes
 * and pass their arguments unchanged to FLStaticTextView, so the class can be inflated from
 * layouts.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The static text view used for list rows and labels (titles, descriptions, counts) in the content
 * drawer, the table of contents and the account screens.
 */
public class FLAgeTextView extends FLStaticTextView {

    public FLAgeTextView(Context context) {
        super(context);
    }

    public FLAgeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLAgeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
