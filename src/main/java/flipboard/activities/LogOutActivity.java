/*
 * Shows a sign-out confirmation dialog when the activity is created and reports the choice as the
 * activity result. Confirming may send a server logout request, then runs the logged-out hooks,
 * signs out of the "flipboard" service, finishes the activity and clears local user data.
 * Cancelling just finishes.
 */
package flipboard.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import rx.Observable;
import rx.Observer;

import flipboard.app.R;
import flipboard.gui.video.AlertDialogBuilder;
import flipboard.gui.video.ConfirmDialogListener;
import flipboard.service.ConfigAccessor;
import flipboard.service.FlipboardManager;
import flipboard.service.UserSessionManager;
import flipboard.toolbox.ExtensionsKt;
import flipboard.toolbox.StringFormatter;
import flipboard.toolbox.events.BaseSubscriber;
import flipboard.util.AccountHelper;

public class LogOutActivity extends FlipboardActivity2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so any exit other than confirming reports canceled.
        setResult(RESULT_CANCELED);
        AlertDialogBuilder alert = new AlertDialogBuilder();
        alert.title = StringFormatter.format(getString(R.string.confirm_sign_out_title_format), "Flipboard");
        alert.setPositiveButton(R.string.sign_out);
        alert.setNegativeButton(R.string.cancel_button);
        alert.setMessage(R.string.confirm_sign_out_msg_flipboard);
        alert.listener = new ConfirmDialogListener() {
            @Override
            public final void onPositive(DialogFragment dialogA) {
                setResult(RESULT_OK);
                dialogA.dismiss();
                FlipboardManager flipboardManager = FlipboardManager.getInstance();
                Activity activity = LogOutActivity.this;
                // The server session is invalidated only when the config flag is on and the user
                // id is not "0". The request is subscribed with a BaseSubscriber, and nothing
                // waits for it.
                if (ConfigAccessor.getConfig().InvalidateSessionWhenUserLogsOut
                        && !"0".equals(flipboardManager.getUser().userId)) {
                    Observable<Object> logoutRequest = flipboardManager.getFlapClient2().getClient().logout();
                    ExtensionsKt.withSchedulers(logoutRequest).subscribe((Observer) new BaseSubscriber());
                }
                FlipboardManager.onUserLoggedOut();
                UserSessionManager user = FlipboardManager.getInstance().getUser();
                AccountHelper.logoutOfService(user, FlipboardManager.getInstance().appContext, "flipboard", true);
                if (activity != null) {
                    activity.finish();
                }
                // finish only schedules the close, so these clean-up calls still run after it.
                flipboardManager.clearUserData();
                flipboardManager.resetAccountState();
            }

            @Override
            public final void onCancel(DialogFragment dialogA) {
                super.onCancel(dialogA);
                finish();
            }
        };
        alert.show(getSupportFragmentManager(), "sign_out");
    }

    @Override
    public final String getScreenName() {
        return "logout";
    }
}
