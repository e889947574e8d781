/*
 * Reports every Google sign-in attempt as failed and never starts a provider screen or a
 * credential request. startSignIn sends onSsoError to the SsoListener kept from the constructor.
 * It picks the message by whether GoogleApiAvailability reports SUCCESS, and the reason is
 * "provider_unavailable" either way. requestCredential answers false without calling its listener,
 * saveCredential runs its callback at once, and handleActivityResult claims no result. The mode
 * and requestCode given to the constructor are dropped.
 */
package flipboard.service.login;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import flipboard.util.AccountHelper;

/**
 * Sign-in with Google, and saved (Smart Lock) credentials. Google Play services come from the
 * stand-in in stubs/java, which reports them missing: starting the sign-in tells the listener that
 * Google sign-in is unavailable, and no saved credentials can be fetched. No request is made.
 */
public class GoogleSignInHelper implements SsoHandler {

    public static final String SERVICE_ID = "googleplus"; // the server's id for Google (SignInHelper.parseService)

    /** What the sign-in is for. */
    public enum Mode {
        SignInOnly
    }

    /** Hears of saved credentials asked for with {@link #requestCredential}. */
    public interface CredentialResultListener {
        void onCredentialRetrieved(AccountHelper.UserCredential userCredential);

        /** There are no saved credentials; credential holds hints (like the email), if any. */
        void onCredentialUnavailable(AccountHelper.UserCredential credential);

        void onCancelled(AccountHelper.SignInMethod signInMethod);
    }

    private final Activity activity;
    private final SsoListener listener;

    /** mode and requestCode only matter to the Play services sign-in, which this build doesn't have. */
    public GoogleSignInHelper(Activity activity, Mode mode, int requestCode, SsoListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Any status but SUCCESS (missing, out of date, disabled and so on) counts as unavailable. The
     * check uses the activity given to the constructor, not the one passed to startSignIn.
     */
    private boolean playServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    /** Play services are missing (stand-in), and even with them no Google sign-in SDK is built in. */
    @Override
    public void startSignIn(Activity activity) {
        listener.onSsoError(SERVICE_ID, playServicesAvailable() ? "Google sign-in is not available"
                : "Google sign-in needs Google Play services, which are not available", "provider_unavailable");
    }

    /**
     * Asks for saved credentials; returns whether a request was started (and the listener will
     * hear of it). Without Play services none is.
     */
    public boolean requestCredential(boolean isLogin, CredentialResultListener credentialListener) {
        // false tells the caller that no callback will come, so it must go on without waiting for
        // the listener.
        return false;
    }

    /** Offers the credential to the saved (Smart Lock) credentials; without Play services nothing is saved. */
    public void saveCredential(AccountHelper.UserCredential credential, Runnable onDone) {
        // onDone runs synchronously on the calling thread before this returns, so the caller's
        // next step follows at once.
        onDone.run();
    }

    @Override
    public boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
