/*
 * FlapApi callback for removing an item from a magazine. Once the server confirms the removal, it
 * updates the local section on the UI thread; on failure it shows a generic error toast.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity2
import flipboard.app.R
import flipboard.gui.Toaster
import flipboard.model.FeedItem
import flipboard.service.FlapApi
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Ends removing an item from a magazine: on success the item leaves the section's items, the
 * section is saved and its observers are told the update ended; on failure the user is told
 * that the change was not made.
 */
class RemoveFromMagazineCallback(private val section: Section,
                                 private val item: FeedItem,
                                 private val activity: FlipboardActivity2) : FlapApi.Callback<Map<String, Any>> {

    override fun onSuccess(data: Map<String, Any>) {
        FlipboardManager.instance.runOnUiThread(Runnable {
            // Filters by id into a new list, so every entry with the item's id is dropped, not
            // only this instance.
            section.items = section.items.filter { it.id != item.id }
            // The section is saved with the shorter list before END_UPDATE goes to observers.
            section.save()
            section.notify(Section.SectionMessage.END_UPDATE, true)
        })
    }

    override fun onError(message: String) {
        FlipboardManager.instance.runOnUiThread(Runnable {
            Toaster.showError(activity, activity.getString(R.string.flip_error_generic))
        })
    }
}
