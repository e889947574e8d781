/*
 * Sets a text field to one-line entry with the search action on the keyboard. Every constructor
 * calls init after the superclass has applied the XML attributes, so these settings override any
 * given in a layout.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * Single-line text field for search queries; the keyboard shows a search action.
 */
public class FLSearchEditText extends EditText {

    public FLSearchEditText(Context context) {
        super(context);
        init();
    }

    public FLSearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FLSearchEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setSingleLine(true);
        setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    }
}
