/*
 * Shows a header that asks the user to confirm their account email, with a title, a message, an
 * email field prefilled with the account's current address, and a confirm button. Tapping confirm
 * checks the trimmed address, sends it to the server on an IO thread, and handles the reply on the
 * main thread. On success it shows a dialog offering to open a mail app and refreshes user info if
 * the address changed; on failure it shows an error dialog. Every dialog needs an activity set
 * through setActivity first. Usage events are logged when the header inflates and when the prompt
 * dialog opens or is dismissed.
 */
package flipboard.gui.section.header;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import flipboard.activities.FlipboardActivity2;
import flipboard.app.R;
import flipboard.gui.FLButton;
import flipboard.gui.FLEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.LayoutHelperView;
import flipboard.gui.video.AlertDialogBuilder;
import flipboard.gui.video.ConfirmDialogListener;
import flipboard.model.FlapObjectResult;
import flipboard.service.FlapApi;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.usage.UsageEvent;

public class ConfirmEmailHeaderView extends LayoutHelperView {
    /**
     * Null until setActivity is called; while null, every dialog is skipped.
     */
    FlipboardActivity2 activity;
    FLEditText emailField;
    private FLButton confirmButton;
    private FLTextView messageView;
    private FLTextView titleView;

    public ConfirmEmailHeaderView(Context context) {
        super(context);
    }

    public ConfirmEmailHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConfirmEmailHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The inflated layout must contain these ids, because the later steps use the views
        // without null checks.
        this.titleView = (FLTextView) findViewById(R.id.confirm_email_title);
        this.messageView = (FLTextView) findViewById(R.id.confirm_email_message);
        this.emailField = (FLEditText) findViewById(R.id.confirm_email_user_email);
        this.confirmButton = (FLButton) findViewById(R.id.confirm_email_confirm_button);
        this.confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The address is trimmed before both validation and sending, so surrounding spaces
                // don't count.
                final String email = emailField.getText().toString().trim();

                // An invalid address shows an error and makes no network request.
                if (StringUtil.isInvalidEmail(email)) {
                    showError(getResources().getString(R.string.fl_account_reason_invalid_email));
                } else {
                    // The request runs on the IO scheduler and its callbacks run on the main
                    // thread, so they can show dialogs.
                    Observable<FlapObjectResult<String>> observable = FlipboardManager.getInstance().getFlapClient2()
                            .getClient().updateEmail(email)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread());
                    observable.subscribe(new Subscriber<FlapObjectResult>() {
                                @Override
                                public final void onError(Throwable e) {
                                    // With no activity set, network errors are dropped without any
                                    // feedback.
                                    if (activity != null) {
                                        String message = activity.getString(R.string.please_try_again_later);
                                        showError(message);
                                    }
                                }

                                @Override
                                public final void onNext(FlapObjectResult result) {
                                    if (activity != null) {
                                        if (result.success) {
                                            AlertDialogBuilder alert = new AlertDialogBuilder();
                                            alert.setTitle(R.string.confirm_email_follow_up_prompt_alert_title);
                                            // The dialog message is formatted with the address
                                            // that was just submitted.
                                            alert.message = String.format(getResources().getString(R.string.confirm_email_follow_up_prompt_alert_message), email);
                                            alert.setNegativeButton(R.string.not_now_button);
                                            alert.setPositiveButton(R.string.open_mail_button);
                                            alert.listener = new ConfirmDialogListener() {
                                                @Override
                                                public final void onPositive(DialogFragment dialog) {
                                                    UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
                                                    event.set("type", "confirm_email_prompt");
                                                    event.set("method", "open_mail");
                                                    event.submit();

                                                    // Builds a launcher intent for the device's email
                                                    // app category.
                                                    Intent emailIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL);

                                                    if (ConfirmEmailHeaderView.this.getContext() != null && emailIntent != null) {
                                                        ConfirmEmailHeaderView.this.getContext().startActivity(emailIntent);
                                                    }
                                                }

                                                @Override
                                                public final void onNegative(DialogFragment dialog) {
                                                    UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
                                                    event.set("type", "confirm_email_prompt");
                                                    event.set("method", "not_now");
                                                    event.submit();
                                                }
                                            };
                                            // The dialog is shown before the enter event is
                                            // logged; exit events are logged from its buttons.
                                            alert.show(activity, "confirm_success_dialog");
                                            UsageEvent event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert);
                                            event.set("type", "confirm_email_prompt");
                                            event.submit();

                                            // User info is refreshed only when the submitted
                                            // address differs from the stored flipboard account
                                            // email.
                                            String oldEmail = FlipboardManager.getInstance().getUser().getAccountForService("flipboard").userInfo.getEmail();
                                            if (!email.equals(oldEmail)) {
                                                FlipboardManager.getInstance().getUser().refreshUserInfo(null);
                                            }
                                        } else {
                                            // An unsuccessful result shows the server's display
                                            // message as the error.
                                            String error = result.displaymessage;
                                            showError(error);
                                        }
                                    }
                                }

                                @Override
                                public final void onCompleted() {

                                }
                            });
                }
            }
        });

        // Prefills the field from the flipboard account, which must exist when the view inflates.
        String email = FlipboardManager.getInstance().getUser().getAccountForService("flipboard").userInfo.getEmail();
        this.emailField.setText(email);

        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general);
        event.set("type", "confirm_email");
        event.submit();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(messageView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(confirmButton, widthMeasureSpec, 0, heightMeasureSpec, 0);
        // The email field is measured with the confirm button's width already used, so the two
        // share one row.
        measureChildWithMargins(emailField, widthMeasureSpec, getWidthWithMargins(confirmButton), heightMeasureSpec, 0);

        int height = getHeightWithMargins(titleView) + getHeightWithMargins(messageView);
        // The email row is as tall as the taller of the field and the button.
        int emailHeight = Math.max(getHeightWithMargins(emailField), getHeightWithMargins(confirmButton));
        height += emailHeight;

        setMeasuredDimension(
                MeasureSpec.getSize(widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean z, int l, int t, int r, int b) {
        int top = getPaddingTop();
        int left = getPaddingLeft();
        int right = r - l - getPaddingRight();
        int bottom = b - t - getPaddingBottom() - top;

        // The title is placed at the top, centered. Its returned height puts the message directly
        // below it.
        int childHeight = layoutChild(titleView, top, left, right, Gravity.CENTER) ;

        top += layoutChild(messageView, top + childHeight, left, right, Gravity.CENTER);

        int contentRight = right;
        // right now marks the button's left edge. The button fills from there to contentRight, and
        // the email field fills from left to there, both aligned to the bottom.
        right = right - getWidthWithMargins(confirmButton);
        layoutChildFromBottom(confirmButton, bottom, right, contentRight, Gravity.CENTER);
        layoutChildFromBottom(emailField, bottom, left, right, Gravity.CENTER);
    }

    /**
     * Does nothing when no activity is set.
     */
    final void showError(String error) {
        if (activity != null) {
            AlertDialogBuilder alert = new AlertDialogBuilder();
            alert.setTitle(R.string.compose_upload_failed_title);
            alert.message = error;
            alert.setPositiveButton(R.string.ok_button);
            alert.show(activity, "error_dialog");
        }
    }

    public void setActivity(FlipboardActivity2 activity) {
        this.activity = activity;
    }

    /**
     * Static, so it needs no view. It stores the bypass flag with apply, which writes
     * asynchronously, then posts an account-updated notice.
     */
    public static void bypassConfirmPrompt() {
        FlipboardManager.getInstance().getPreferences().edit().putBoolean("pref_key_bypass_confirm_email_prompt_delay", true).apply();
        FlipboardManager.getInstance().postAccountUpdated();
    }
}
