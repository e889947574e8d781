/*
 * All the work happens in onCreate, so callback and errorMessage must be set before the fragment
 * is added. It shows an error toast, reports errorMessage (or the unavailable message when there
 * is none) through callback.onError, and then closes. ADD_TO_EXISTING_ACCOUNT finishes the whole
 * activity, while any other or missing action removes only this fragment.
 */
package flipboard.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.Map;

import flipboard.app.R;
import flipboard.gui.Toaster;
import flipboard.service.FlapApi;

/**
 * Signs the user in with the Facebook app, either to add the Facebook service to the account
 * (ADD_TO_EXISTING_ACCOUNT, from the service login screen) or to sign in to it again after the
 * server reported the session invalid (RELOGIN_TO_FACEBOOK_SERVICE). This app has no Facebook
 * sign-in: the fragment tells the user so, reports the failure to callback, and goes away; the
 * service login screen it was added to closes with it.
 */
public class FacebookLoginFragment extends Fragment {
    /** Why the sign-in is run; passed in the "fragmentAction" argument. */
    public enum LoginAction {
        ADD_TO_EXISTING_ACCOUNT,
        RELOGIN_TO_FACEBOOK_SERVICE
    }

    /** Told how the sign-in ended. */
    public FlapApi.Callback<Map<String, Object>> callback;
    /** The server's message that made a sign-in again necessary, if any. */
    public String errorMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        String message = getString(R.string.facebook_login_unavailable_message);
        // The cast requires the host activity to be a FlipboardActivity2.
        Toaster.showError((FlipboardActivity2) activity, message);
        if (callback != null) {
            // The server's message is preferred, so the caller learns why a sign-in was needed.
            callback.onError(errorMessage != null ? errorMessage : message);
        }
        Bundle args = getArguments();
        // Missing arguments or no action are treated like a sign-in again: only the fragment goes
        // away.
        LoginAction action = args != null ? (LoginAction) args.getSerializable("fragmentAction") : null;
        if (action == LoginAction.ADD_TO_EXISTING_ACCOUNT) {
            activity.finish();
        } else {
            // commit schedules the removal rather than doing it at once, which is why it can be
            // called from within onCreate.
            activity.getSupportFragmentManager().beginTransaction().remove(this).commit();
        }
    }
}
