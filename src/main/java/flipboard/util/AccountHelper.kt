/*
 * Turns the sign-in screen's calls into SignInHelper calls, and SignInHelper's answers back into
 * the screen's terms. Each entry point converts its arguments into SignInHelper's types and wraps
 * the caller's ResultListener in a ListenerAdapter. The adapter maps the service enum back to a
 * SignInMethod by name and adds the credential the attempt used. Single sign-on goes to the flap
 * client directly, with SignInHelper's callbacks handling its response and error. Signing out
 * changes the shared LoginState and the app preferences, so it affects what the next start does.
 */
package flipboard.util

import android.content.Context
import flipboard.service.FlipboardManager
import flipboard.service.UserSessionManager
import flipboard.toolbox.subscribeIo

/**
 * Signing in to and creating the user's account, by email and password or with a token from
 * another service (single sign-on), and signing out. The work is done by [SignInHelper]; this
 * object speaks the sign-in screen's terms: a [SignInMethod], a [UserCredential] and a
 * [ResultListener] told whether the account is an existing one (true) or a new one that still
 * needs its details (false).
 */
object AccountHelper {

    /** The ways to sign in; the names are the ones reported in usage events. */
    enum class SignInMethod {
        /**
         * The constant names must match SignInHelper.SignInService's names exactly, because both
         * directions convert with valueOf on the name; a name missing on either side throws
         * IllegalArgumentException.
         */
        flipboard, facebook, facebookaccountkit, google, samsung, twitter
    }

    /**
     * What the user signs in with. token is the saved-credential token the credential came with
     * (null when typed in), fromSavedCredential tells that it did, isNewAccount that the
     * credential is for an account being created.
     */
    class UserCredential(val usernameOrEmail: String, val fullName: String?, val password: String, val token: String?,
                         val fromSavedCredential: Boolean, val isNewAccount: Boolean)

    interface ResultListener {
        /** existingUser is true for an account that already has its content, false for a new one. */
        fun onSignInSuccess(signInMethod: SignInMethod, existingUser: Boolean, credential: UserCredential?)

        fun onSignInFailure(s: String?)
    }

    /** Passes SignInHelper's result on to the listener, with the credential the attempt used. */
    private class ListenerAdapter(private val listener: ResultListener, private val credential: UserCredential?) : SignInHelper.SignInListener {
        override fun onSignInResult(method: SignInHelper.SignInService, isSignUp: Boolean, creds: SignInHelper.UserCredentials?) {
            // The credential passed on is the one this adapter was built with, not creds; for
            // single sign-on it is null.
            listener.onSignInSuccess(SignInMethod.valueOf(method.name), isSignUp, credential)
        }

        override fun onSignInError(errorMessage: String?) {
            listener.onSignInFailure(errorMessage)
        }
    }

    /** Signs in to an existing account with an email or username and password. */
    @JvmStatic
    fun signIn(credential: UserCredential, listener: ResultListener) {
        // Every field is copied one to one into SignInHelper's credential type, so the two classes
        // must stay in step.
        SignInHelper.signInWithCredentials(
                SignInHelper.UserCredentials(credential.usernameOrEmail, credential.fullName, credential.password,
                        credential.token, credential.fromSavedCredential, credential.isNewAccount),
                ListenerAdapter(listener, credential))
    }

    /** Creates an account with the email and password; token is the saved-credential token, if any. */
    @JvmStatic
    fun createAccount(email: String, password: String, token: String?, listener: ResultListener) {
        // This credential is built only for the listener: it has no full name, fromSavedCredential
        // is true exactly when a token came with it, and it is always marked as a new account.
        val credential = UserCredential(email, null, password, token, token != null, true)
        SignInHelper.signInWithFlap(email, password, token, ListenerAdapter(listener, credential))
    }

    /**
     * Signs in, or signs up when isLogin is false, with the token another service (serviceId)
     * gave the user.
     */
    @JvmStatic
    fun connectWithSsoToken(serviceId: String, token: String, tokenType: String?, apiServerUrl: String?, isLogin: Boolean, listener: ResultListener) {
        // The same method is given to both callbacks, so success and failure are reported under
        // one service.
        val method = SignInHelper.parseService(serviceId)
        val adapter = ListenerAdapter(listener, null)
        // The request runs through subscribeIo, and its outcome goes to SignInHelper's callbacks,
        // which treat it as a sign-up when isLogin is false.
        FlipboardManager.instance.flapClient2.client.connectWithSsoToken(serviceId, token, tokenType, apiServerUrl)
                .subscribeIo()
                .subscribe(SignInHelper.FlapResponseCallback(adapter, method, !isLogin), SignInHelper.FlapErrorCallback(adapter, method, !isLogin))
    }

    /** The sign-in method of a single sign-on service id ("googleplus" is google). */
    @JvmStatic
    fun signInMethodFor(serviceId: String): SignInMethod {
        return SignInMethod.valueOf(SignInHelper.parseService(serviceId).name)
    }

    /** Reports a failed or abandoned sign-in (reason, such as "no_network") to usage. */
    @JvmStatic
    fun trackSignInFailure(reason: String?, signInMethod: SignInMethod, isLogin: Boolean) {
        // This is the reverse name mapping, from SignInMethod to SignInService.
        SignInHelper.logSignInError(reason, SignInHelper.SignInService.valueOf(signInMethod.name), isLogin)
    }

    /**
     * Signs the user out of a service on this device. Other services go through the manager;
     * the app's own account ("flipboard") is cleared by the caller with the user's data. With
     * forgetSignIn, what the last sign-in left behind (its method, a pending details step) is
     * forgotten too, so the next start does not resume it.
     */
    @JvmStatic
    fun logoutOfService(user: UserSessionManager, context: Context, serviceId: String, forgetSignIn: Boolean) {
        // "flipboard" is skipped here; logoutService is called only for the other services.
        if (serviceId != "flipboard") {
            FlipboardManager.instance.logoutService(serviceId)
        }
        if (forgetSignIn) {
            // These fields and the pending-details preference are cleared together; leaving either
            // in place would let the next start resume the forgotten sign-in.
            LoginState.isExistingUser = false
            LoginState.signInMethod = null
            FlipboardManager.instance.preferences.edit().remove("pref_pending_account_details").apply()
        }
    }
}
