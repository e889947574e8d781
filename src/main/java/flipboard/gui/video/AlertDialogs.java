/*
 * Creates the app's plain AlertDialog in two steps. Builder keeps every part as a field, and
 * create() applies them to a new AlertDialogs. AlertBuilder wraps a Builder and adds overloads
 * that turn resource ids into text at once through the context. Item lists are drawn by the shared
 * newList helper, which AlertDialogBuilder also uses, and the ListView is kept so the checked
 * position can be read back. Nothing is built until create() runs, so the setters may be called in
 * any order.
 */
package flipboard.gui.video;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import flipboard.activities.FlipboardActivity2;

/**
 * The app's plain alert dialog with DialogInterface click listeners. {@link Builder} collects the
 * parts and creates it; {@link AlertBuilder} is the fluent form the screens use, shown through the
 * activity when the context is one.
 */
public class AlertDialogs extends AlertDialog {

    /**
     * Instances are made by Builder.create, which also fills in choiceList.
     */
    protected AlertDialogs(Context context) {
        super(context);
    }

    /** The list of items shown, if the dialog has one. */
    ListView choiceList;

    /** The position picked in a single-choice list, or -1 when none is. */
    public int getCheckedItemPosition() {
        // Reads the live ListView state, so it follows the user's taps; a plain list, a custom
        // view or no list all give -1.
        return choiceList != null ? choiceList.getCheckedItemPosition() : -1;
    }

    /** A list of the items; with singleChoice, one that checks one item (-1: none). */
    static ListView newList(Context context, CharSequence[] items, boolean singleChoice, int checkedItem) {
        ListView list = new ListView(context);
        // The single-choice layout draws a row with a check mark; the plain one is a single text
        // row.
        int layout = singleChoice ? android.R.layout.simple_list_item_single_choice : android.R.layout.simple_list_item_1;
        list.setAdapter(new ArrayAdapter<CharSequence>(context, layout, items));
        if (singleChoice) {
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Only in CHOICE_MODE_SINGLE does setItemChecked keep a single checked row, so
            // checking a new row unchecks the old one.
            list.setItemChecked(checkedItem, true);
        }
        return list;
    }

    /** Collects the parts of an {@link AlertDialogs}. */
    public static class Builder {
        final Context context;
        CharSequence title;
        CharSequence message;
        CharSequence positiveText;
        DialogInterface.OnClickListener positiveListener;
        CharSequence negativeText;
        DialogInterface.OnClickListener negativeListener;
        CharSequence neutralText;
        DialogInterface.OnClickListener neutralListener;
        CharSequence[] items;
        /**
         * -1 means no row starts checked; it is set only through setSingleChoiceItems.
         */
        int checkedItem = -1;
        /**
         * Decides both the row layout and whether a pick closes the dialog.
         */
        boolean singleChoice;
        DialogInterface.OnClickListener itemListener;
        View view;
        /**
         * A colour resource id; 0 leaves the buttons in the theme's colour.
         */
        int buttonColor;
        DialogInterface.OnCancelListener cancelListener;
        DialogInterface.OnDismissListener dismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            neutralText = text;
            neutralListener = listener;
            return this;
        }

        /** A list whose pick is reported and closes the dialog. */
        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            this.items = items;
            this.singleChoice = false;
            this.itemListener = listener;
            return this;
        }

        /** A list with one checked item; a pick is reported and the dialog stays open. */
        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
            this.items = items;
            this.singleChoice = true;
            this.checkedItem = checkedItem;
            this.itemListener = listener;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        /** Text colour of the buttons, as a colour resource. */
        public Builder setButtonColor(int colorRes) {
            this.buttonColor = colorRes;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        /**
         * Applies only the parts that were set, so an unset title, message or button keeps the
         * AlertDialog default.
         */
        public AlertDialogs create() {
            final AlertDialogs dialog = new AlertDialogs(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (positiveText != null) {
                // Each button gets its listener as given; with a null listener the platform still
                // closes the dialog on a click.
                dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            if (neutralText != null) {
                dialog.setButton(BUTTON_NEUTRAL, neutralText, neutralListener);
            }
            // A custom view wins over items, so a list is built only when no view was set.
            if (view != null) {
                dialog.setView(view);
            } else if (items != null) {
                ListView list = newList(context, items, singleChoice, checkedItem);
                // Kept so that getCheckedItemPosition can read the choice later.
                dialog.choiceList = list;
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // The item listener gets the dialog and the row position, the same shape
                        // as a platform item callback.
                        if (itemListener != null) {
                            itemListener.onClick(dialog, position);
                        }
                        // A single-choice list stays open so the choice can still change before a
                        // button confirms it. Example: with setItems, tapping row 1 calls
                        // itemListener.onClick(dialog, 1) and then dismisses.
                        if (!singleChoice) {
                            dialog.dismiss();
                        }
                    }
                });
                dialog.setView(list);
            }
            if (buttonColor != 0) {
                // The buttons exist only once the dialog shows, so the colour is looked up and
                // applied in onShow; a button that was never set is skipped.
                dialog.setOnShowListener(new OnShowListener() {
                    @Override
                    public void onShow(DialogInterface d) {
                        int color = ContextCompat.getColor(context, buttonColor);
                        for (int which : new int[]{BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL}) {
                            Button button = dialog.getButton(which);
                            if (button != null) {
                                button.setTextColor(color);
                            }
                        }
                    }
                });
            }
            // Set unconditionally, so a null held by the builder is passed on as well.
            dialog.setOnCancelListener(cancelListener);
            dialog.setOnDismissListener(dismissListener);
            return dialog;
        }
    }

    /** Fluent alert: text as strings or resource ids, then {@link #show()}. */
    public static class AlertBuilder {
        /**
         * Public, so code holding this AlertBuilder can reach its context and the wrapped Builder.
         */
        public final Context context;
        public final Builder dialogBuilder;

        public AlertBuilder(Context context) {
            this.context = context;
            this.dialogBuilder = new Builder(context);
        }

        public AlertBuilder setTitle(CharSequence title) {
            dialogBuilder.setTitle(title);
            return this;
        }

        public AlertBuilder setTitle(int titleRes) {
            // The resource overloads read the text now through context.getText, which keeps styled
            // text as a CharSequence; a bad id fails here and not at create().
            return setTitle(context.getText(titleRes));
        }

        public AlertBuilder setMessage(CharSequence message) {
            dialogBuilder.setMessage(message);
            return this;
        }

        public AlertBuilder setMessage(int messageRes) {
            return setMessage(context.getText(messageRes));
        }

        public AlertBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            dialogBuilder.setPositiveButton(text, listener);
            return this;
        }

        public AlertBuilder setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getText(textRes), listener);
        }

        public AlertBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            dialogBuilder.setNegativeButton(text, listener);
            return this;
        }

        public AlertBuilder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getText(textRes), listener);
        }

        public AlertBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            dialogBuilder.setNeutralButton(text, listener);
            return this;
        }

        public AlertBuilder setNeutralButton(int textRes, DialogInterface.OnClickListener listener) {
            return setNeutralButton(context.getText(textRes), listener);
        }

        public AlertBuilder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            dialogBuilder.setItems(items, listener);
            return this;
        }

        public AlertBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
            dialogBuilder.setSingleChoiceItems(items, checkedItem, listener);
            return this;
        }

        public AlertBuilder setView(View view) {
            dialogBuilder.setView(view);
            return this;
        }

        public AlertBuilder setButtonColor(int colorRes) {
            dialogBuilder.setButtonColor(colorRes);
            return this;
        }

        public AlertBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            dialogBuilder.setOnDismissListener(listener);
            return this;
        }

        /**
         * Shows the dialog through the activity, which shows it only while resumed; any other
         * context shows it directly.
         */
        public AlertDialogs show() {
            // With an activity context, the whole builder goes to the activity's showAlertDialog
            // and its result is returned; only other contexts create and show the dialog here.
            if (context instanceof FlipboardActivity2) {
                return ((FlipboardActivity2) context).showAlertDialog(this);
            }
            AlertDialogs dialog = dialogBuilder.create();
            dialog.show();
            return dialog;
        }
    }
}
