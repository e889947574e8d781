/*
 * Shows a terms-of-use bottom sheet to logged-in users who have not yet accepted, and records
 * acceptance in a global shared preference. The continue button submits a usage event, dismisses
 * the sheet and sets the flag, so later calls to showTermsOfUse show nothing. Cancelling the sheet
 * finishes the calling activity instead. The object also loads the first-launch section config
 * from assets and holds a serialized subject for LengthenURLResponse values.
 */
package flipboard.terms

import android.view.View
import android.widget.TextView
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject
import flipboard.activities.FlipboardActivity2
import flipboard.gui.BehaviorBottomSheetDialog
import flipboard.gui.section.SectionCoverUtil
import flipboard.model.ConfigFirstLaunch
import flipboard.model.LengthenURLResponse
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.globalSharedPrefs
import flipboard.toolbox.booleanPreference
import flipboard.toolbox.usage.UsageEvent

object TermsOfUse {
    /**
     * Backed by globalSharedPrefs through booleanPreference, so the flag persists across launches.
     */
    private var hasAcceptedTermsOfUse by globalSharedPrefs.booleanPreference()

    /** This object, for Java callers; setAccepted(false) makes the terms show again. */
    @JvmField val instance = this
    fun setAccepted(accepted: Boolean) { hasAcceptedTermsOfUse = accepted }

    /**
     * toSerialized lets emits from different threads reach subscribers one at a time.
     */
    @JvmField val lengthenUrlResponses: SerializedSubject<LengthenURLResponse, LengthenURLResponse> = PublishSubject.create<LengthenURLResponse>().toSerialized()

    /**
     * Returns the first launch config, preferring a version prefixed
     * with [R.string.asset_prefix] and falling back to the unprefixed one.
     */
    fun loadFirstLaunchConfig(): ConfigFirstLaunch? {
        val app = FlipboardManager.instance
        // If the prefixed asset is null, the plain file name is tried next; null is returned when
        // neither loads.
        var firstLaunchConfig = app.loadAsset(app.appContext, app.appContext.getString(R.string.asset_prefix) + FlipboardManager.getFirstLaunchSectionsFile(), ConfigFirstLaunch::class.java)
        if (firstLaunchConfig == null) {
            firstLaunchConfig =
                    app.loadAsset(app.appContext, FlipboardManager.getFirstLaunchSectionsFile(), ConfigFirstLaunch::class.java)
        }
        return firstLaunchConfig
    }

    fun showTermsOfUse(activity: FlipboardActivity2, navFrom: String) {
        if (!hasAcceptedTermsOfUse && FlipboardManager.instance.user.isLoggedIn) {
            val dialog = BehaviorBottomSheetDialog(activity)
            val view = activity.layoutInflater.inflate(R.layout.terms_of_use_dialog, null, false)
            val btn = view.findViewById<View>(R.id.terms_of_use_dialog_continue_button)
            btn.setOnClickListener {
                val event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
                event[UsageEvent.CommonEventData.type] = "accept_terms"
                event.submit()
                dialog.dismiss()
                hasAcceptedTermsOfUse = true
            }

            val termsOfUseTextView = view.findViewById<TextView>(R.id.terms_of_use_dialog_terms)
            SectionCoverUtil.setTermsText(termsOfUseTextView, navFrom)

            dialog.setContentView(view)

            // The sheet cannot be hidden or dismissed by an outside touch, so the only ways out
            // are the continue button or a cancel such as back, which finishes the activity.
            dialog.setHideable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setOnCancelListener { activity.finish() }
            dialog.show()
        }
    }
}
