package flipboard.gui.board

import flipboard.activities.FlipboardActivity2
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet
import rx.Observable

/** Callers' name for the magazine edit actions of MagazineEditActions.kt. */
object MagazineEditActions {
    /** A home-feed add or remove runs and reports like any other magazine change. */
    @JvmStatic
    fun handleHomeFeedChange(observable: Observable<*>, activity: FlipboardActivity2, section: Section, eventType: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData, navFrom: String) =
            handleMagazineResponse(observable, activity, section, eventType, navMethod, navFrom)

    /** The "edit magazine" entry opens the section's action sheet, with settings for its author. */
    @JvmStatic
    fun showEditDialog(activity: FlipboardActivity2, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) =
            showSectionActionSheet(activity, section, navMethod, navFrom)

    @JvmStatic
    fun showSectionActions(activity: FlipboardActivity2, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) =
            flipboard.gui.board.showSectionActions(activity, section, navMethod, navFrom)

    @JvmStatic
    fun showMagazineSettingsMenu(activity: FlipboardActivity2, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) =
            flipboard.gui.board.showMagazineSettingsMenu(activity, section, magazine, navMethod, navFrom)

    @JvmStatic
    fun populateSectionActions(sheet: ActionSheet, activity: FlipboardActivity2, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) =
            flipboard.gui.board.populateSectionActions(sheet, activity, section, navMethod, navFrom)

    @JvmStatic
    fun logSectionEditEvent(section: Section, type: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData?, navFrom: String, success: Int) =
            flipboard.gui.board.logSectionEditEvent(section, type, navMethod, navFrom, success)

    @JvmStatic
    fun logMagazineEvent(type: String, navFrom: String?) = flipboard.gui.board.logSectionEvent(type, 0, navFrom, null)

    @JvmStatic
    fun logSectionEvent(type: String, success: Int, navFrom: String?, section: TocSection?) =
            flipboard.gui.board.logSectionEvent(type, success, navFrom, section)

    @JvmStatic
    fun logMagazineVisibilityEvent(privacy: MagazineVisibility, navFrom: String?) =
            flipboard.gui.board.logMagazineVisibility(privacy, 0, navFrom, null, null)

    @JvmStatic
    fun logMagazineVisibility(privacy: MagazineVisibility, success: Int, navFrom: String?, magazineId: String?, magazineName: String?) =
            flipboard.gui.board.logMagazineVisibility(privacy, success, navFrom, magazineId, magazineName)
}
