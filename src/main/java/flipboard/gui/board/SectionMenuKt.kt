/*
 * Builds the options menu for a section in the home carousel and adds edit entries to OptionsMenu.
 * Boards get an edit or personalize item, magazines get an edit item only for their author, and
 * every section gets the full home editor. Non-home sections also get the shared section actions.
 */
package flipboard.gui.board

import android.animation.FloatEvaluator
import android.view.View
import flipboard.activities.FlipboardActivity2
import flipboard.gui.OptionsMenu
import flipboard.gui.board.BoardActions.showEditOptionsDialog
import flipboard.gui.board.BoardActions.showSectionSheet
import flipboard.gui.section.adapter.SectionActions
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.usage.UsageEvent

private val evaluator = FloatEvaluator()

/**
 * The when has no else branch, so sections that are neither boards nor magazines get no edit item;
 * onSelect is empty here. Passing the section makes the reorder sheet report its dismiss through
 * AdUtil instead of sending its own edit_home event.
 */
fun showHomeMenu(activity: FlipboardActivity2, anchor: View, section: Section, navMethod: UsageEvent.MethodEventData) {
    val menu = OptionsMenu(activity, anchor)
    when {
        section.isBoardFeed -> menu.addEditOrPersonalizeItem(activity, section, navMethod, "home_carousel") { }
        section.isMagazineFeed -> menu.addEditItemIfOwner(activity, section, navMethod, "home_carousel") { }
    }


    menu.addItem(R.string.favorites_full_edit_home_button_title) {
        activity.bottomSheet.dismissSheet()
        FavoritesReorderController(activity, section, navMethod).show()
    }

    if (!section.isHomeSection) {
        SectionActions.showSectionMenu(menu, activity, section, navMethod, "home_carousel")
    }
    menu.menu.show()
}

/**
 * Boards without a root get an edit item titled with the section name, which opens the edit
 * options dialog. Other sections get a personalize item that opens the section sheet. onSelect
 * runs before either one opens.
 */
fun OptionsMenu.addEditOrPersonalizeItem(flipboardActivity: FlipboardActivity2, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, onSelect: () -> Unit) {
    if (section.isBoardWithoutRoot) {
        addItem(StringFormatter.format(
                flipboardActivity.getString(R.string.action_sheet_edit_section_format), section.title)) {
            onSelect.invoke()
            showEditOptionsDialog(flipboardActivity, section, navMethod, navFrom)
        }
    } else {
        addItem(R.string.magazine_menu_personalize) {
            onSelect.invoke()
            showSectionSheet(flipboardActivity, section, navMethod, navFrom)
        }
    }
}

/**
 * Adds nothing unless two things hold: the section's target magazine is found among the user's
 * magazines, and that magazine's author id equals the current user's id.
 */
fun OptionsMenu.addEditItemIfOwner(flipboardActivity: FlipboardActivity2, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, onSelect: () -> Unit) {
    val magazine = FlipboardManager.instance.run {
        user.getMagazine(section.meta.magazineTarget)
    }
    if (magazine != null) {
        FlipboardManager.instance.run {
            if (user.userId == magazine.author.userid) {
                addItem(StringFormatter.format(
                        flipboardActivity.getString(R.string.action_sheet_edit_section_format),
                        section.title)) {
                    onSelect.invoke()
                    showMagazineSettingsMenu(flipboardActivity, section, magazine, navMethod, navFrom)
                }
            }
        }
    }
}
