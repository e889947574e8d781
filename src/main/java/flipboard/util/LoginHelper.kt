/*
 * Sends a chosen sign-in method to whichever SSO helper the screen installed, and turns a missing
 * helper into an immediate error on the shared listener. Saved-credential reads and writes go only
 * through the Google helper. Without it, reads report false and saves finish at once. Every start
 * is tracked through SignInUtil before the helper is looked up.
 */
package flipboard.util

import android.app.Activity
import android.content.Intent
import flipboard.activities.FirstLaunchCategoryPickerActivity
import flipboard.service.login.FacebookSignInHelper
import flipboard.service.login.GoogleSignInHelper
import flipboard.service.login.SamsungSignInHelper
import flipboard.service.login.SsoHandler
import flipboard.service.login.SsoListener
import flipboard.service.login.TwitterSignInHelper

/**
 * The sign-in buttons of the sign-in screen: each single sign-on service has a helper, set by
 * the screen for the services this device offers (a helper left null means its service is not
 * offered). The helpers report tokens, errors and cancellations to the listener. Saved
 * credentials are read and stored through the Google helper when there is one.
 */
class LoginHelper(val activity: Activity, val samsungSsoAllowed: Boolean, val listener: SsoListener) {

    /**
     * All helpers start null and are assigned by the owning screen; startSignIn reads them at call
     * time, so a helper set later is still used.
     */
    var googleHelper: GoogleSignInHelper? = null
    var facebookHelper: FacebookSignInHelper? = null
    var twitterHelper: TwitterSignInHelper? = null
    var samsungHelper: SamsungSignInHelper? = null
    var accountKitHelper: SsoHandler? = null

    /**
     * Starts signing in with the service of the method; a method whose service is not offered
     * ends as a sign-in error.
     */
    fun startSignIn(signInMethod: AccountHelper.SignInMethod, isFirstLaunch: Boolean, isLogin: Boolean, navFrom: String?) {
        // Tracked before the helper check, so an unavailable method still records a login start
        // event.
        SignInUtil.trackSignInStart(isFirstLaunch, navFrom, signInMethod)
        // The when covers every SignInMethod; flipboard has no SSO helper here and always takes
        // the error path below.
        val handler: SsoHandler? = when (signInMethod) {
            AccountHelper.SignInMethod.google -> googleHelper
            AccountHelper.SignInMethod.facebook -> facebookHelper
            AccountHelper.SignInMethod.twitter -> twitterHelper
            AccountHelper.SignInMethod.samsung -> samsungHelper
            AccountHelper.SignInMethod.facebookaccountkit -> accountKitHelper
            AccountHelper.SignInMethod.flipboard -> null
        }
        if (handler == null) {
            // The listener learns the service from the method's enum name; no exception is passed,
            // only the "unavailable" message.
            listener.onSsoError(signInMethod.name, null, "unavailable")
            return
        }
        handler.startSignIn(activity)
    }

    /**
     * Asks for a saved credential; the answer goes to credentialListener. False when there is
     * no way to read saved credentials, and the listener is then not called.
     */
    fun requestCredential(isLogin: Boolean, credentialListener: GoogleSignInHelper.CredentialResultListener): Boolean {
        val helper = googleHelper ?: return false
        return helper.requestCredential(isLogin, credentialListener)
    }

    /** Offers the credential for saving, then runs onDone (at once when there is nothing to save). */
    fun saveCredential(credential: AccountHelper.UserCredential?, onDone: () -> Unit) {
        val helper = googleHelper
        // A null credential or a missing Google helper still runs onDone, so callers can always
        // chain their next step on it.
        if (credential == null || helper == null) {
            onDone()
            return
        }
        // onDone runs from the helper's completion callback, not before saving finishes.
        helper.saveCredential(credential) { onDone() }
    }

    companion object {
        /** Goes on with the first launch without signing in: the topic picker is next. */
        @JvmStatic
        fun startFirstLaunchFlow(activity: Activity) {
            // The nav-from extra marks the picker as reached from first launch.
            val intent = Intent(activity, FirstLaunchCategoryPickerActivity::class.java)
            intent.putExtra("flipboard_nav_from", "firstlaunch")
            activity.startActivity(intent)
        }
    }
}
