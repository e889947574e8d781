/*
 * Shows app-wide alerts: an update prompt driven by the remote config and by counters in the
 * manager's preferences, a limited-access alert for subscription services, and a relogin dialog
 * for an expired service session. checkForAppUpdate decides whether to call showUpdateAlert and
 * also evaluates the rate-me conditions. Both share the stored rate time, so showing an update
 * alert restarts the rate-me waiting period. Dialog listeners carry the follow-up: the update
 * dialog fills a usage event, and the relogin dialog holds the manager's isReloggingIn flag until
 * the user cancels or the login activity returns.
 */
package flipboard.service

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v4.app.DialogFragment

import flipboard.activities.FlipboardActivity2
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.app.R
import flipboard.gui.video.AlertDialogBuilder
import flipboard.gui.video.ConfirmDialogListener
import flipboard.gui.video.DialogListener
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AppRatingPrefs
import flipboard.util.Callback
import flipboard.util.ShareUtil

object ServiceAlerts {
    @JvmStatic
    fun checkForAppUpdate(activity: Activity) {
        val launchCount = FlipboardManager.instance.launchCount
        val config = ConfigLoader.getConfig()
        val now = System.currentTimeMillis()
        // rateTime is 0 until the first call stores a time; both the update check and the rate-me
        // check read it.
        val rateTime = FlipboardManager.instance.preferences.getLong(AppRatingPrefs.rateTimeKey, 0)

        // Check for app update.
        var alertCount = FlipboardManager.instance.preferences.getInt("update_alert_count", 0)
        // A MaxUpdateAlerts of 0 or less means no cap. With a cap of 3 and a stored count of 3, no
        // further update alert is shown.
        val maxAlertsReached = config.MaxUpdateAlerts > 0 && alertCount >= config.MaxUpdateAlerts
        val currentVer = currentVersion
        // An update alert needs the stored rate time to be more than 24 hours (86,400,000 ms) old,
        // and the launch count must be strictly above the configured minimum.
        if (!maxAlertsReached && rateTime < now - 24 * 60 * 60 * 1000L &&
                launchCount > config.MinLaunchesToDisplayUpdate) {

            // Prompt to update if the latest version is newer or the running version is below
            // the minimum version required.
            val latestVersion = ConfigLoader.getConfig().AppLatestVersion
            // Versions are compared as the numeric codes parseVersionCode produces. A missing
            // latest version counts as no update, but a minimum-version check can still trigger
            // the alert.
            val latestVersionAndHasUpdate = (latestVersion != null
                    && FlipboardManager.parseVersionCode(latestVersion) > currentVer)
            if (latestVersionAndHasUpdate || isBelowMinimumVersion(currentVer)) {
                // Storing now as the rate time blocks another update alert for 24 hours and
                // restarts the rate-me timing below.
                val editor = FlipboardManager.instance.preferences.edit().putLong(AppRatingPrefs.rateTimeKey, now)
                alertCount++
                editor.putInt("update_alert_count", alertCount).apply()
                showUpdateAlert(activity)
            }
        }

        // Read before the rate-me branch; it only matters in the final launch-count condition.
        val happyUser = AppRatingPrefs.isHappyUser()
        var showRatings = false
        var prompted = false
        if (config.AppRatingURL != null) {
            val rateState = FlipboardManager.instance.preferences.getString(AppRatingPrefs.rateStateKey, null)
            val rateLaunch = FlipboardManager.instance.preferences.getInt(AppRatingPrefs.rateLaunchKey, 0)
            // A stored yes or no answer, or a reply on the user object, counts as already
            // prompted. A "later" answer does not.
            if (rateState != null && (rateState == AppRatingPrefs.noValue || rateState == AppRatingPrefs.yesValue)) {
                prompted = true
            } else if (FlipboardManager.instance.user.rateMeReply != null) {
                prompted = true
            }
            val rateMeShownCount = FlipboardManager.instance.preferences.getInt("rate_me_shown_count", 0)
            // The display cap is applied even when no answer was stored.
            prompted = prompted || rateMeShownCount >= ConfigLoader.getConfig().MaxTimesToDisplayRateMe

            if (!prompted) {
                // A rate time of 0 means no earlier call recorded a baseline. The launch count and
                // time are stored, and rate-me is never chosen on this call.
                if (rateTime == 0L) {
                    // First call to checkForAppUpdate - keep track and wait for next call
                    FlipboardManager.instance.preferences.edit()
                            .putInt(AppRatingPrefs.rateLaunchKey, launchCount)
                            .putLong(AppRatingPrefs.rateTimeKey, now)
                            .apply()
                } else if (rateState != null && rateState == AppRatingPrefs.laterValue && now < rateTime + config.MinTimeToDisplayRateMeAfterRateLater * 1000f) {
                    // Too soon after the user chose to rate later
                } else if (now < rateTime + config.MinTimeToDisplayRateMe * 1000f) {
                    // Too soon since the last recorded time
                } else if (launchCount >= rateLaunch + config.MinLaunchesToDisplayRateMe && happyUser) {
                    showRatings = true
                }
            }
        }

        // showRatings is true only when every rate-me guard above passed.
        if (showRatings) {
            AppRatingPrefs.markCrashed()
        }
    }

    @JvmStatic
    private val currentVersion: Long
        get() = FlipboardManager.parseVersionCode(FlipboardManager.instance.versionName)

    @JvmStatic
    private fun isBelowMinimumVersion(version: Long): Boolean {
        val minimumVersion = ConfigLoader.getConfig().AppMinimumVersion
        return minimumVersion != null && FlipboardManager.parseVersionCode(minimumVersion) > version
    }

    @JvmStatic
    fun showUpdateAlert(activity: Activity) {
        val builder = AlertDialogBuilder()
        val currentVersion = currentVersion
        // success starts at 0 and the same event object is submitted from onDismiss, so a later
        // onPositive can change what gets reported.
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
        usageEvent[UsageEvent.CommonEventData.type] = "update_app"
        usageEvent[UsageEvent.CommonEventData.success] = 0
        builder.setListener(object : ConfirmDialogListener() {
            override fun onDismiss(fragment: DialogFragment) {
                super.onDismiss(fragment)
                usageEvent.submit()
            }

            override fun onNegative(fragment: DialogFragment) {
                super.onNegative(fragment)
                // When the running version is below the required minimum, declining closes the
                // calling activity.
                if (isBelowMinimumVersion(currentVersion)) {
                    activity.finish()
                }
            }

            override fun onPositive(fragment: DialogFragment) {
                super.onPositive(fragment)
                // Nothing is launched when the config has no download URL. success is still set to
                // 1 either way.
                ConfigLoader.getConfig().AppDownloadURL?.let {
                    // When isBarnes is set, a shop-details intent with a fixed product extra is
                    // used instead of opening the download URL.
                    if (FlipboardManager.instance.isBarnes) {
                        val shopIntent = Intent()
                        shopIntent.action = "com.bn.sdk.shop.details"
                        shopIntent.putExtra("product_details_ean", "2940043906816")
                        activity.startActivity(shopIntent)
                    } else {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
                    }
                }
                usageEvent[UsageEvent.CommonEventData.success] = 1
            }
        })
        builder.setPositiveButton(R.string.update_button)
        // For a mandatory update there is no cancel button, and the event is tagged with a forced
        // display style.
        if (isBelowMinimumVersion(currentVersion)) {
            usageEvent[UsageEvent.CommonEventData.display_style] = "forced"
        } else {
            // Only offer to cancel if updating is not mandatory.
            builder.setNegativeButton(R.string.cancel_button)
        }
        builder.setMessage(R.string.cn_upgrade_hidden_version_alert_message)
        // The activity must be a FlipboardActivity2, or this cast throws.
        builder.show((activity as FlipboardActivity2).supportFragmentManager, "upgrade")
    }

    /**
     * Try to display an alert if the user is accessing a paid service without a subscription
     *
     * @param activity     Activity to display alert.
     * @param service      Service domain to check.
     * @param allowRefresh When true, the alert is also shown for premium accounts.
     * @param listener     Alert listener.
     * @return true if alert is displayed.
     */
    @JvmStatic
    fun tryShowLimitedAccessAlert(activity: FlipboardActivity2,
                                  service: String, allowRefresh: Boolean, listener: DialogListener): Boolean {
        var messageId = 0
        var titleId = 0

        // Must be called on the UI thread, because it may show a dialog fragment.
        ShareUtil.assertOnUiThread("FlipboardManager:tryShowLimitedAccessAlertForService")

        val service2 = FlipboardManager.instance.getConfigService(service)
        // Only services that came from the server list and are subscription services can produce
        // an alert; anything else leaves both ids at 0.
        if (service2 != null && service2.fromServer && service2.isSubscriptionService) {
            val account = FlipboardManager.instance.user.getAccountForService(service)
            // A missing or invalid account gets the not-logged-in resources; unknown service keys
            // map to 0.
            if (account == null) {
                titleId = getLimitedAccessTitleRes(service)
                messageId = getLimitedAccessMessageRes(service)
            } else if (!account.isValid()) {
                titleId = getLimitedAccessTitleRes(service)
                messageId = getLimitedAccessMessageRes(service)
            } else if (!account.isPremium() || allowRefresh) {
                when (service) {
                    "nytimes" -> titleId = R.string.upgrade_alert_title
                    "ft" -> titleId = if (allowRefresh) {
                        R.string.upgrade_alert_title
                    } else {
                        R.string.ft_login_standard_user_limited_access_alert_title
                    }
                }
                when (service) {
                    "nytimes" -> messageId = R.string.nyt_limited_access_alert_message
                    "ft" -> messageId = R.string.ft_login_standard_user_limited_access_alert_message
                }
            }
        }

        // Both resources must be set and the activity must be resumed. Otherwise nothing is shown
        // and false is returned.
        if (titleId > 0 && messageId > 0 && activity.isResumed) {
            val alertDialogFragment = FlipboardActivity2.createAlertDialog(titleId, messageId)
            alertDialogFragment.setListener(listener)
            alertDialogFragment.show(activity.supportFragmentManager, "limited_access")
            return true
        }
        return false
    }

    @JvmStatic
    private fun getLimitedAccessMessageRes(service: String): Int {
        // Returns 0 for any other service, and the caller treats 0 as no alert.
        when (service) {
            "nytimes" -> return R.string.nyt_limited_access_alert_message
            "ft" -> return R.string.ft_login_free_user_limited_access_alert_message
            else -> return 0
        }
    }

    @JvmStatic
    private fun getLimitedAccessTitleRes(service: String): Int {
        // Returns 0 for any other service, which suppresses the alert in the caller.
        when (service) {
            "nytimes" -> return R.string.subscription_required_alert_title
            "ft" -> return R.string.upgrade_alert_title
            else -> return 0
        }
    }

    @JvmStatic
    fun reloginService(serviceName: String?) {
        val manager = FlipboardManager.instance
        manager.log.debug("relogin %s, isReloggingIn=%s", serviceName, manager.isReloggingIn)

        // A null name, or a relogin already in progress, ends the call with no dialog.
        if (serviceName == null || manager.isReloggingIn) {
            return
        }

        val configService = manager.getConfigService(serviceName)
        if (configService != null) {
            // The flag is set only when a visible activity shows the relogin dialog, whose
            // buttons and result clear it again.
            val currentActivity = manager.currentActivity as FlipboardActivity2?
            if (currentActivity != null && currentActivity.isVisible) {
                // Set just before the dialog is shown. Neutral and negative clear it, while
                // positive keeps it set until the login activity reports back.
                manager.isReloggingIn = true
                val alert = AlertDialogBuilder()
                alert.setTitle(StringFormatter.format(manager.resources.getString(R.string.session_expired_title_format),
                        configService.name))
                alert.setMessage(StringFormatter.format(manager.resources.getString(R.string.session_expired_message_format),
                        configService.name))
                alert.setNegativeButton(R.string.cancel_button)
                alert.setPositiveButton(R.string.ok_button)

                val listener = object : ConfirmDialogListener() {
                    override fun onNeutral(fragment: DialogFragment) {
                        super.onNeutral(fragment)
                        manager.isReloggingIn = false
                    }

                    override fun onNegative(fragment: DialogFragment) {
                        super.onNegative(fragment)
                        manager.isReloggingIn = false
                    }

                    override fun onPositive(fragment: DialogFragment) {
                        super.onPositive(fragment)
                        val userSession = manager.user

                        val intent = Intent(currentActivity, ServiceLoginActivity::class.java)
                        intent.putExtra("service", serviceName)
                        intent.putExtra("viewSectionAfterSuccess", true)
                        intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin")

                        /* Request a login for the expired service. */
                        val account = userSession.getAccountForService(serviceName)
                        // The flag is cleared whatever the result code is, so a failed or
                        // cancelled login allows a new relogin attempt.
                        currentActivity.startActivityForResultWithCallback(intent, 200, object : FlipboardActivity2.ActivityResultListener {
                            override fun onActivityResult(resultCode: Int, data: Intent?) {
                                manager.isReloggingIn = false
                                if (resultCode == Activity.RESULT_OK) {
                                    val newAccount = userSession.getAccountForService(serviceName)
                                    manager.log.info("relogin succeeded: old=%s, new=%s", account, newAccount)

                                    // A different accountId means another user logged in, so that
                                    // service's private sections are removed; otherwise sections
                                    // are bound to the new account.
                                    if (account != null && newAccount != null && account.accountId != newAccount.accountId) {
                                        // If the user ID has changed, remove the old private sections.
                                        userSession.removePrivateSections(serviceName)
                                    } else {
                                        // Otherwise, rebind to service
                                        userSession.markSectionsForAccount(newAccount)
                                    }

                                    // Close any open section screens
                                    FlipboardActivity2.forEachActivity(SectionActivity::class.java, Callback { activity ->
                                        val sectionActivity = activity
                                        sectionActivity.finish()
                                    })
                                } else {
                                    manager.log.info("relogin failed: %s", serviceName)
                                }
                            }
                        })
                    }
                }
                alert.setListener(listener)
                alert.show(currentActivity.supportFragmentManager, "relogin")
            }
        }
    }
}
