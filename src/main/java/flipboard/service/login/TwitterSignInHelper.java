/*
 * Fails every Twitter sign-in at once: startSignIn calls onSsoError on the listener given to the
 * constructor, and handleActivityResult never claims a result.
 */
package flipboard.service.login;

import android.app.Activity;
import android.content.Intent;

/**
 * Sign-in with Twitter. The Twitter sign-in SDK is not part of this build (see stubs/java), so
 * starting it tells the listener that the provider is unavailable; no request is made.
 */
public class TwitterSignInHelper implements SsoHandler {

    public static final String SERVICE_ID = "twitter";

    private final SsoListener listener;

    public TwitterSignInHelper(SsoListener listener) {
        this.listener = listener;
    }

    @Override
    public void startSignIn(Activity activity) {
        // The listener hears of the failure before startSignIn returns, with serviceId "twitter"
        // and the shared reason "provider_unavailable".
        listener.onSsoError(SERVICE_ID, "Twitter sign-in is not available", "provider_unavailable");
    }

    /** No Twitter screen is ever started, so no result is this helper's. */
    @Override
    public boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
