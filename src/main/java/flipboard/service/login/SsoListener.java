/*
 * Callback that an SsoHandler reports to. Each method gets the provider's service id (such as
 * "twitter"), except cancellation, which gets the sign-in method instead.
 */
package flipboard.service.login;

import flipboard.util.AccountHelper;

/** Hears how a single sign-on with a provider (Facebook, Google, Twitter, Samsung) ended. */
public interface SsoListener {
    /** The provider signed the user in and gave a token for the server. */
    void onSsoTokenReceived(String serviceId, String token, String tokenType, String apiServerUrl);

    /** The sign-in failed; reason is a short code for the usage stats. */
    void onSsoError(String serviceId, String errorMessage, String reason);

    void onSsoCancelled(AccountHelper.SignInMethod signInMethod);
}
