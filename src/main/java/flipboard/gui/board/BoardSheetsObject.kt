package flipboard.gui.board

import flipboard.activities.FlipboardActivity2
import flipboard.model.TopicInfo
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Callers' name for the sheets and logging of BoardSheets.kt. */
object BoardSheets {
    @JvmStatic
    fun showMembersSheet(activity: FlipboardActivity2, section: Section, navFrom: String) =
            flipboard.gui.board.showMembersSheet(activity, section, navFrom)

    @JvmStatic
    fun logFastSectionSwitch(section: Section?) = flipboard.gui.board.logFastSectionSwitch(section)

    @JvmStatic
    fun logMagazineEdit(method: UsageEvent.MethodEventData, navFrom: String, topicIds: List<TopicInfo>?) =
            flipboard.gui.board.logMagazineEdit(method, navFrom, topicIds)
}
