/*
 * Narrows getText to non-null and adds a silent pass/fail check over the validators attached to
 * the MaterialEditText base.
 */
package flipboard.gui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.rengwuxian.materialedittext.validation.METValidator;

import java.util.List;

/**
 * The app's text field: a material edit text with a floating label and validators.
 */
public class FLEditText extends MaterialEditText {

    public FLEditText(Context context) {
        super(context);
    }

    public FLEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** An edit text always holds an editable buffer, so its text is never null. */
    @NonNull
    @Override
    public Editable getText() {
        return super.getText();
    }

    /** True when the current text passes every validator (no error is shown; {@link #validate()} shows it). */
    public boolean isValid() {
        List<METValidator> validators = getValidators();
        // With no validator list, the text counts as valid.
        if (validators == null) {
            return true;
        }
        Editable text = getText();
        // Emptiness is worked out once and handed to each validator, which decides itself whether
        // empty text passes.
        boolean isEmpty = TextUtils.isEmpty(text);
        for (METValidator validator : validators) {
            // Stops at the first failure, so later validators are not run; an empty list returns
            // true.
            if (!validator.isValid(text, isEmpty)) {
                return false;
            }
        }
        return true;
    }
}
