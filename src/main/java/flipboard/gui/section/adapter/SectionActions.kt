/*
 * Fills an options menu with actions for a section. The menu offers either add to home or remove
 * from home, depending on whether the section is already a favorite when the menu is built. A
 * delete entry can follow. Every entry calls onSelect before doing its own work. Removing from
 * home waits for a confirmation dialog, while adding happens at once. Both results go through
 * handleMagazineResponse, tagged with the event type and the navigation method and origin passed
 * in.
 */
package flipboard.gui.section.adapter

import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity2
import flipboard.gui.OptionsMenu
import flipboard.gui.board.BoardActions
import flipboard.gui.board.handleMagazineResponse
import flipboard.gui.video.AlertDialogBuilder
import flipboard.gui.video.ConfirmDialogListener
import flipboard.io.FavoritesRepository
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.gui.board.showSectionActions

object SectionActions {

	fun showSectionMenu(presenter: OptionsMenu, flipboardActivity: FlipboardActivity2, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, showDelete: Boolean = true, onSelect: () -> Unit = {}) {
		// Favorite state is checked once here, so the entry shown does not change if that state
		// changes while the menu is open.
		if (FavoritesRepository.containsSection(section)) {
			presenter.addItem(flipboardActivity.getString(R.string.action_sheet_remove_from_home), {
				onSelect()
				AlertDialogBuilder().run {
					setTitle(flipboardActivity.getString(R.string.action_sheet_remove_from_home))
					setPositiveButton(R.string.remove_button)
					setNegativeButton(R.string.cancel_button)
					setListener(object : ConfirmDialogListener() {
						override fun onPositive(dialog: DialogFragment) {
							// This runs only on the positive button; cancelling the dialog does
							// nothing beyond the onSelect already called.
							handleMagazineResponse(FavoritesRepository.removeFavorites(listOf(section), "toc"), flipboardActivity, section, UsageEvent.EventDataType.remove_from_home, navMethod, navFrom)
						}
					})
					show(flipboardActivity, "remove_from_home")
				}
			})
		} else {
			presenter.addItem(R.string.action_sheet_add_to_home, {
				onSelect()
				handleMagazineResponse(FavoritesRepository.addFavorite2(section, "toc"), flipboardActivity, section, UsageEvent.EventDataType.add_to_home, navMethod, navFrom)
			})
		}
		// Delete appears only when showDelete is true and the section is either a board feed or a
		// magazine whose author's user id equals the current user's. If getMagazine finds nothing,
		// the safe calls yield null for the comparison.
		if (showDelete && (section.isBoardFeed || FlipboardManager.instance.user.getMagazine(section.meta2.magazineTarget)?.author?.userid == FlipboardManager.instance.user.userId)) {
			presenter.addItem(flipboardActivity.getString(R.string.action_sheet_delete_section), {
				onSelect()
				// Boards and magazines are deleted through separate confirmation flows.
				if (section.isBoardFeed) {
					BoardActions.confirmDeleteBoard(section, flipboardActivity, section.getBoardId(), navMethod, navFrom)
				} else {
					showSectionActions(flipboardActivity, section, navMethod, navFrom)
				}
			})
		}
	}
}
