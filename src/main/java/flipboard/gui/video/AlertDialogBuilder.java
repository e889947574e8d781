/*
 * Builds and shows an alert as a dialog fragment, so the fragment manager owns it rather than it
 * being a free-standing dialog. The setters only store strings, resource ids, items, an adapter or
 * a content factory. onCreateDialog turns them into a platform AlertDialog and resolves each text
 * through the inherited text(), which prefers the string over the id. Button and item clicks go to
 * the listener held in BaseFragment, and autoDismiss decides whether the fragment then dismisses
 * itself.
 */
package flipboard.gui.video;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * An alert dialog as a DialogFragment: title, message, up to two buttons, a list of items or a
 * custom content view. Every click goes to the {@link DialogListener}. Text may be given as a
 * string or as a resource id; resource ids are read when the dialog is created.
 */
public class AlertDialogBuilder extends BaseFragment {

    /** Builds the custom content view of the dialog. */
    public interface ContentFactory {
        View createView(Context context);
    }

    public String title;
    public String message;
    /** Items of a list dialog; a pick goes to {@link DialogListener#onItemSelected}. */
    public CharSequence[] items;
    /** 0: the standard alert layout. 1: the content (items or the factory's view) shown below the message. */
    public int contentType;
    public ContentFactory contentFactory;
    /** The view the content factory built, once the dialog exists. */
    public View contentView;
    /** When false the buttons only report clicks and the listener dismisses the dialog itself. */
    public boolean autoDismiss = true;

    /**
     * Resource ids for the texts; 0 means unset, and a non-null string set through the other
     * overload wins over the id.
     */
    int titleRes;
    int messageRes;
    String positiveButton;
    int positiveButtonRes;
    String negativeButton;
    int negativeButtonRes;
    boolean singleChoice;
    /**
     * Checked row of a single-choice list, -1 for none; onItem overwrites it with each pick, so
     * the last choice can still be read from the field afterwards.
     */
    int selectedItem = -1;
    /**
     * Used only when no content factory is set; the adapter is shown in a RecyclerView and no item
     * callback is wired to it here.
     */
    RecyclerView.Adapter<?> adapter;

    public AlertDialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public AlertDialogBuilder setTitle(int titleRes) {
        this.titleRes = titleRes;
        return this;
    }

    public AlertDialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public AlertDialogBuilder setMessage(int messageRes) {
        this.messageRes = messageRes;
        return this;
    }

    public AlertDialogBuilder setPositiveButton(String text) {
        this.positiveButton = text;
        return this;
    }

    public AlertDialogBuilder setPositiveButton(int textRes) {
        this.positiveButtonRes = textRes;
        return this;
    }

    public AlertDialogBuilder setNegativeButton(String text) {
        this.negativeButton = text;
        return this;
    }

    public AlertDialogBuilder setNegativeButton(int textRes) {
        this.negativeButtonRes = textRes;
        return this;
    }

    public AlertDialogBuilder setItems(CharSequence[] items) {
        this.items = items;
        this.singleChoice = false;
        return this;
    }

    /** A list with one checked item; -1 checks none. */
    public AlertDialogBuilder setSingleChoiceItems(CharSequence[] items, int selectedItem) {
        this.items = items;
        this.singleChoice = true;
        this.selectedItem = selectedItem;
        return this;
    }

    /** Content given as a RecyclerView adapter, shown in a vertical list. */
    public AlertDialogBuilder setAdapter(RecyclerView.Adapter<?> adapter) {
        this.adapter = adapter;
        return this;
    }

    /**
     * Stores into the inherited field, which BaseFragment also calls for cancel and dismiss.
     */
    public AlertDialogBuilder setListener(DialogListener listener) {
        this.listener = listener;
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The title is set even when both sources are unset, in which case text() yields null.
        builder.setTitle(text(title, titleRes));
        String messageText = text(message, messageRes);
        if (messageText != null) {
            builder.setMessage(messageText);
        }
        String positive = text(positiveButton, positiveButtonRes);
        if (positive != null) {
            // The null handler is replaced once the dialog is shown; see the OnShowListener below.
            builder.setPositiveButton(positive, null);
        }
        String negative = text(negativeButton, negativeButtonRes);
        if (negative != null) {
            builder.setNegativeButton(negative, null);
        }
        // Only one content source is used: a factory beats an adapter, which beats items, so items
        // have no effect while either of the others is set.
        if (contentFactory != null) {
            contentView = contentFactory.createView(context);
            builder.setView(contentView);
        } else if (adapter != null) {
            RecyclerView list = new RecyclerView(context);
            list.setLayoutManager(new LinearLayoutManager(context));
            list.setAdapter(adapter);
            contentView = list;
            builder.setView(list);
        } else if (items != null) {
            // Shared by both standard list forms; which is the row position, the same index the
            // ListView path passes to onItem.
            DialogInterface.OnClickListener itemClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onItem(which);
                }
            };
            if (contentType == 1) {
                // The standard layout hides a list when a message is set, so the list is
                // built as content below the message.
                ListView list = AlertDialogs.newList(context, items, singleChoice, selectedItem);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        onItem(position);
                    }
                });
                contentView = list;
                builder.setView(list);
            } else if (singleChoice) {
                builder.setSingleChoiceItems(items, selectedItem, itemClick);
            } else {
                builder.setItems(items, itemClick);
            }
        }
        final AlertDialog dialog = builder.create();
        // getButton returns the buttons only once the dialog has been created and shown, which is
        // why the handlers are installed in onShow and not right after create().
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // Own click handlers, so that a dialog without autoDismiss stays open.
                for (final int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                    View button = dialog.getButton(which);
                    if (button != null) {
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Each handler captures its own which, so the loop value picks the
                                // callback; with no listener a click only dismisses, and only when
                                // autoDismiss is set.
                                if (listener != null && which == DialogInterface.BUTTON_POSITIVE) {
                                    listener.onPositive(AlertDialogBuilder.this);
                                } else if (listener != null) {
                                    listener.onNegative(AlertDialogBuilder.this);
                                }
                                if (autoDismiss) {
                                    // dismissAllowingStateLoss lets a click that arrives after the
                                    // activity has saved its state still close the dialog without
                                    // throwing.
                                    dismissAllowingStateLoss();
                                }
                            }
                        });
                    }
                }
            }
        });
        return dialog;
    }

    /**
     * Common end of every list click: records the position, reports it, then dismisses. Example:
     * picking the third row after setSingleChoiceItems(items, 0) sets selectedItem to 2 and calls
     * onItemSelected(this, 2) before the fragment closes.
     */
    void onItem(int position) {
        selectedItem = position;
        if (listener != null) {
            listener.onItemSelected(this, position);
        }
        if (autoDismiss) {
            dismissAllowingStateLoss();
        }
    }
}
