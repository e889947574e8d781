/*
 * An image view built on FLChameleonImageView that uses the platform's image button style as its
 * default style and is focusable.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An image button (an image view in the button style) with a checked state that its owner sets (a
 * tap does not change it); the state is part of the drawable state, so a selector image can show it.
 */
public class FLToggleImageButton extends FLChameleonImageView {

    public FLToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.imageButtonStyle);
        setFocusable(true);
    }
}
