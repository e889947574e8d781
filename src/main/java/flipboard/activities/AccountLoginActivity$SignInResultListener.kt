/*
 * Handles the result of the password step's sign-in or account creation. On success it marks the
 * credential handled, so onDestroy skips its abandon event, and logs usage. After the
 * credential-saving step, it either finishes with the existing-account flag or sends a newly
 * created account to the details step. A failure stops the button spinner and reports the error,
 * which is shown in a dialog only in login mode.
 */
package flipboard.activities

import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountHelper
import flipboard.util.LoginState
import flipboard.util.SignInUtil

internal class AccountLoginActivitySignInResultListener(private val activity: AccountLoginActivity) : AccountHelper.ResultListener {

    override fun onSignInSuccess(signInMethod: AccountHelper.SignInMethod, success: Boolean, credential: AccountHelper.UserCredential?) {
        activity.credentialHandled = true
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, AccountSetupStep.EMAIL_INPUT.usageName)
                .set(UsageEvent.CommonEventData.method,
                        if (success) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user)
                .set(UsageEvent.CommonEventData.success, 1)
                .submit()
        SignInUtil.trackScreenExit(activity.isFirstLaunch, activity.isLogin, activity.currentScreen.usageName,
                activity.navFrom, signInMethod, success, credential, 1)
        if (!activity.isLogin) {
            LoginState.isExistingUser = success
            LoginState.signInMethod = signInMethod.name
        }
        // Continue once the credential has been offered for saving
        activity.loginHelper.saveCredential(credential) {
            if (success) {
                activity.finishWithResult(true)
            } else {
                // The flag is persisted so that a later launch resumes the details step if the
                // user leaves before submitting it.
                FlipboardManager.instance.preferences.edit().putBoolean(AccountLoginActivity.pendingAccountDetailsPref, true).apply()
                activity.showDetailsInput()
                activity.emailNextButton.hideLoading()
            }
        }
    }

    override fun onSignInFailure(s: String?) {
        activity.emailNextButton.hideLoading()
        activity.showLoginError(activity.isLogin, s)
    }
}
