/*
 * Confirm-dialog listener for leaving a magazine's contributors. A positive answer sends the
 * removal request, and RemoveContributorCallback reads the activity, section and magazine back
 * from this object.
 */
package flipboard.gui.section

import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity2
import flipboard.gui.video.ConfirmDialogListener
import flipboard.model.Commentary
import flipboard.model.Magazine
import flipboard.service.Section

internal class RemoveContributorDialog(
        val activity: FlipboardActivity2,
        val section: Section,
        private val magazineTarget: String,
        private val commentary: Commentary,
        val magazine: Magazine
) : ConfirmDialogListener() {

    override fun onPositive(dialog: DialogFragment) {
        section.removeContributor(magazineTarget, commentary, RemoveContributorCallback(this))
    }
}
