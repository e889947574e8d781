/*
 * Collects the options for one text field through setters and applies them only when the dialog
 * calls the content factory to build its view. An option set after that never reaches the field.
 * Callers read the typed text through editText, which stays null until the view is built.
 */
package flipboard.gui.dialog;

import android.content.Context;
import android.view.View;

import com.rengwuxian.materialedittext.validation.METValidator;

import java.util.ArrayList;
import java.util.List;

import flipboard.app.R;
import flipboard.gui.FLEditText;
import flipboard.gui.video.AlertDialogBuilder;

/**
 * An alert dialog holding one text field (layout basic_edittext_dialog). The field's options are
 * kept until the dialog builds it; {@link #editText} is the field once the dialog exists.
 */
public class EditDialogBuilder extends AlertDialogBuilder {

    /** Longest text the counter allows. */
    static final int COUNTER_MAX = 139;

    /**
     * Null until createView runs; each build of the view replaces it with the new field.
     */
    public FLEditText editText;
    String text;
    /**
     * 0 means no input type was set, and the layout's own type is kept.
     */
    int inputType;
    boolean multiline;
    boolean singleLine;
    boolean counter;
    final List<METValidator> validators = new ArrayList<>();

    public EditDialogBuilder() {
        // This factory reads the fields at the moment the view is built, not when the builder is
        // made, so setters called before that still take effect.
        contentFactory = new ContentFactory() {
            @Override
            public View createView(Context context) {
                View view = View.inflate(context, R.layout.basic_edittext_dialog, null);
                editText = (FLEditText) view.findViewById(R.id.edit_text);
                if (inputType != 0) {
                    editText.setInputType(inputType);
                }
                // The two setters clear each other's flag, so at most one of these branches runs.
                if (multiline) {
                    editText.setSingleLine(false);
                }
                if (singleLine) {
                    editText.setSingleLine(true);
                }
                if (counter) {
                    editText.setMaxCharacters(COUNTER_MAX);
                }
                // Validators are added to the field in the order addValidator received them.
                for (METValidator validator : validators) {
                    editText.addValidator(validator);
                }
                if (text != null) {
                    editText.setText(text);
                    // Puts the cursor after the preset text, so typing continues at its end.
                    editText.setSelection(text.length());
                }
                return view;
            }
        };
    }

    /** The buttons only report; the listener validates the text and dismisses the dialog. */
    public void setDefaults() {
        // With auto-dismiss off, a button press leaves the dialog open until its listener closes
        // it.
        autoDismiss = false;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    /**
     * Turning on multiline turns off single line; whichever setter is called last wins.
     */
    public void setMultiline() {
        multiline = true;
        singleLine = false;
    }

    public void setSingleLine() {
        singleLine = true;
        multiline = false;
    }

    /** Shows a character counter up to {@link #COUNTER_MAX}. */
    public void setCounter() {
        counter = true;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void addValidator(METValidator validator) {
        validators.add(validator);
    }
}
