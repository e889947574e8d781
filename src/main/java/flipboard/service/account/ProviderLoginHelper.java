/*
 * Turns a request to connect Google+ or YouTube into an immediate failure report. start checks
 * only whether Google Play services answer SUCCESS, picks the error message from that, and calls
 * the listener's onSignInFailed with the provider's service id. No sign-in screen is launched, so
 * handleActivityResult always returns false and claims no result.
 */
package flipboard.service.account;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Connects a Google service (Google+ or YouTube) to the user through a Google account sign-in.
 * Google Play services come from the stand-in in stubs/java, and no Google sign-in SDK is built
 * in, so starting it tells the listener that the sign-in failed as unavailable; no request is made.
 */
public class ProviderLoginHelper {

    /** The Google services that are connected this way, with their service ids. */
    public enum ProviderType {
        GooglePlus("googleplus"),
        YouTube("youtube");

        /**
         * Passed as the service argument of SignInResultListener callbacks, e.g. "youtube" for
         * YouTube.
         */
        public final String serviceId;

        ProviderType(String serviceId) {
            this.serviceId = serviceId;
        }
    }

    private final ProviderType providerType;
    private final SignInResultListener listener;

    /** requestCode would identify the Google sign-in screen's result, which this build never starts. */
    public ProviderLoginHelper(Activity activity, ProviderType providerType, int requestCode, SignInResultListener listener) {
        this.providerType = providerType;
        this.listener = listener;
    }

    public void start(Activity activity) {
        // Only the message depends on this check; both branches report failure, e.g. a device
        // without Play services gets "Google Play services are not available".
        boolean playServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
        listener.onSignInFailed(providerType.serviceId, "Google sign-in is not available",
                playServices ? "No Google sign-in is built in" : "Google Play services are not available");
    }

    /** Takes the result of the Google sign-in screen; none is ever started, so there is nothing to take. */
    public boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
