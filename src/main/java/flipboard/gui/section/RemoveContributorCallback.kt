/*
 * Handles the remove-contributor response. Success saves the user and then either refreshes the
 * section or closes the activity; failure shows a retry toast.
 */
package flipboard.gui.section

import flipboard.app.R
import flipboard.gui.Toaster
import flipboard.service.FlapApi
import flipboard.service.FlipboardManager
import flipboard.service.SectionUpdater

internal class RemoveContributorCallback(private val dialog: RemoveContributorDialog) : FlapApi.Callback<Map<String, Any>> {

    override fun onSuccess(result: Map<String, Any>) {
        FlipboardManager.instance.user.save()

        val magazine = dialog.magazine
        // A magazine that is no longer visible is not refreshed. Instead the activity is finished
        // on the UI thread, and only if it is resumed.
        if (magazine.isMagazineVisible) {
            SectionUpdater.refreshSection(dialog.section, false)
        } else if (dialog.activity.isResumed) {
            FlipboardManager.instance.runOnUiThread { dialog.activity.finish() }
        }
    }

    override fun onError(message: String) {
        if (dialog.activity.isResumed) {
            Toaster.show(dialog.activity, dialog.activity.getString(R.string.please_try_again_later))
        }
    }
}
