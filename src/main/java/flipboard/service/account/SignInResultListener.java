/*
 * Callbacks a sign-in helper reports through; success and failure name the provider by a service
 * id such as ProviderLoginHelper's serviceId, while cancellation takes a
 * SignInHelper.SignInService.
 */
package flipboard.service.account;

import flipboard.util.SignInHelper;

/** Hears how a sign-in with a provider through {@link ProviderLoginHelper} ended. */
public interface SignInResultListener {
    /** The provider signed the user in: its token (and secret) and the user's id there. */
    void onSignInSucceeded(String service, String token, String secret, String userId);

    void onSignInFailed(String service, String errorTitle, String errorMessage);

    void onSignInCancelled(SignInHelper.SignInService service);
}
