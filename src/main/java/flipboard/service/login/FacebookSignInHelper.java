/*
 * Implements SsoHandler so that a Facebook sign-in always ends at once: startSignIn reports an
 * error with the code "provider_unavailable" to the listener, and handleActivityResult returns
 * false, claiming no result.
 */
package flipboard.service.login;

import android.app.Activity;
import android.content.Intent;

/**
 * Sign-in with Facebook. The Facebook sign-in SDK is not part of this build (see stubs/java), so
 * starting it tells the listener that the provider is unavailable; no request is made.
 */
public class FacebookSignInHelper implements SsoHandler {

    /**
     * Passed as the service argument of onSsoError.
     */
    public static final String SERVICE_ID = "facebook";

    private final SsoListener listener;

    public FacebookSignInHelper(SsoListener listener) {
        this.listener = listener;
    }

    @Override
    public void startSignIn(Activity activity) {
        listener.onSsoError(SERVICE_ID, "Facebook sign-in is not available", "provider_unavailable");
    }

    /** No Facebook screen is ever started, so no result is this helper's. */
    @Override
    public boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
