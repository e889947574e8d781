/*
 * Entry activity that initializes core services, sets the screen orientation, routes the user to
 * the next screen and then finishes. A launch that is neither the task root nor from a custom
 * shortcut closes without routing. On first launch, a stored referral response that parses to a
 * successful lengthen result opens its URL. Otherwise, accountless-group users get first-run
 * sections and the start screen in a fresh task, and others get the first-launch flow. Later
 * launches go to the start screen picked by createIntent.
 */
package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import flipboard.app.CoreInitializer
import flipboard.base.JsonParser
import flipboard.firstrun.SectionsFollowExperiment
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.LengthenURLResponse
import flipboard.perf.AdUtil
import flipboard.service.FlipboardManager
import flipboard.util.FirstLaunchHelper
import flipboard.util.FlipboardIntents
import flipboard.util.LengthenUrlHandler
import flipboard.util.Logger2
import flipboard.util.OnboardingPrefs

class LaunchActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before any FlipboardManager.instance access in this method.
        CoreInitializer.initialize(this)
        val fromCustomShortcut = intent.getBooleanExtra("from_custom_shortcut", false)
        if (!isTaskRoot && !fromCustomShortcut) {
            finish()
            return
        }

        if (fromCustomShortcut) {
            FlipboardManager.instance.usageMethod = "app_icon"
        }

        // Tablets, and phones with always_allow_rotation set (default false), follow the user's
        // rotation; other phones are locked to portrait.
        requestedOrientation = if (FlipboardManager.instance.isTablet2) {
            ActivityInfo.SCREEN_ORIENTATION_USER
        } else {
            if (FlipboardManager.instance.preferences.getBoolean("always_allow_rotation", false)) {
                ActivityInfo.SCREEN_ORIENTATION_USER
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }

        }

        if (intent.getStringExtra("launch_from") == "widget") {
            AdUtil.handleIntent(intent, null, null, null)
        }

        if (FlipboardManager.instance.isFirstLaunch) {

            // A stored referral response is handled only on this path; a returning user goes
            // straight to the startup screen.
            val persistedFlipitQuery = FlipboardManager.instance.preferences.getString(flipitRedirectKey,
                    null)

            var response: LengthenURLResponse? = null
            // A null or blank stored value is not parsed and leaves response null for
            // isLengthenSuccess.
            if (persistedFlipitQuery != null && !persistedFlipitQuery.isBlank()) {
                Logger2.main.info("LaunchActivity has a playstore referral")
                response = JsonParser.fromJson(persistedFlipitQuery,
                        LengthenURLResponse::class.java)
            }

            if (LengthenUrlHandler.isLengthenSuccess(response)) {
                Logger2.main.info("LaunchActivity handling flipit referral")
                LengthenUrlHandler.openLengthenedUrl(this, response!!.result, "firstlaunch", null)

                // The stored key is removed once the URL is opened, so the same referral is not
                // handled again.
                FlipboardManager.instance.preferences.edit().remove(flipitRedirectKey).apply()
            } else {
                Logger2.main.info("LaunchActivity - either no or not a valid lengthenURLResponse")
                if (SectionsFollowExperiment.isAccountlessGroup) {
                    // Resets the onboarding state to 0 and adds the first-run sections before the
                    // cold restart; NEW_TASK with CLEAR_TASK removes the task's other activities
                    // so the start screen becomes its root.
                    OnboardingPrefs.putOnboardingState("flipboard.app.PREF_KEY_ONBOARDING_STATE", 0)
                    FirstLaunchHelper.addFirstRunSections()
                    FlipboardManager.instance.coldRestart()
                    FlipboardManager.instance.startupFlag = false
                    FlipboardManager.instance.preferences.edit().remove(flipitRedirectKey).apply()
                    val intent = createIntent(this, "firstlaunch")
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                } else {
                    val i = FlipboardIntents.createFirstLaunchIntent(this)
                    // REORDER_TO_FRONT brings an existing instance of the target activity forward
                    // instead of stacking a new one.
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    i.putExtra(playStoreReferralKey, true)
                    startActivity(i)
                }
            }

        } else {
            val intent = createIntent(this, "startup")
            startActivity(intent)
        }
        // Every branch that reaches here has started another activity, so this one closes.
        finish()
    }

    companion object LaunchIntents {
        @JvmStatic
        fun createIntent(context: Context, navFrom: String): Intent {
            val intent: Intent
            if (FlipboardManager.instance.defaultTab == FlipboardManager.StartPage.HOME_CAROUSEL) {
                intent = HomeCarouselActivity.intentFactory.createIntent(context, navFrom, null)
            } else {
                intent = Intent(context, TOCActivity::class.java)
            }
            return intent
        }

        @JvmField
        var flipitRedirectKey = "key_playstore_flipit_redirect"

        @JvmField
        var playStoreReferralKey = "subscribe_to_play_store_referral"
    }
}
