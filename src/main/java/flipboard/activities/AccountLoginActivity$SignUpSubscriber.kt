/*
 * Receives the result of submitting account details. On completion it logs the details exit,
 * clears the pending-details preference and finishes with the new-account flag. On error it also
 * finishes with false but leaves the preference set, so a later onCreate reopens the details step.
 */
package flipboard.activities

import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.usage.UsageEvent

internal class AccountLoginActivitySignUpSubscriber(private val activity: AccountLoginActivity) : BaseSubscriber<UserInfo>() {

    override fun onCompleted() {
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, AccountSetupStep.DETAILS_INPUT.usageName)
                .set(UsageEvent.CommonEventData.success, 1)
                .submit()
        FlipboardManager.instance.preferences.edit().putBoolean(AccountLoginActivity.pendingAccountDetailsPref, false).apply()
        activity.finishWithResult(false)
    }

    override fun onError(e: Throwable) {
        activity.finishWithResult(false)
    }
}
