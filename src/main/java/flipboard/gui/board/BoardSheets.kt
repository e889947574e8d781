/*
 * Opens the group members bottom sheet and submits usage events for fast section switches and
 * magazine edits. showMembersSheet puts a GroupContributorsView into the activity's bottom sheet
 * and turns off the back gesture until the sheet is dismissed. It then submits a
 * fast-section-switch event and a click event. The two logging functions build their events and
 * submit them right away.
 */
package flipboard.gui.board

import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import flipboard.activities.FlipboardActivity2
import flipboard.gui.community.GroupContributorsView
import flipboard.model.TopicInfo
import flipboard.perf.AdUtil
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

fun showMembersSheet(activity: FlipboardActivity2, section: Section, navFrom: String) {
    val bottomSheetLayout = activity.bottomSheet
    // The sheet peeks at two thirds of the layout's current height, e.g. 600 for a height of 900.
    bottomSheetLayout.setPeekSheetTranslation(2f * bottomSheetLayout.height / 3f)
    val groupMembersView = GroupContributorsView(activity, section)
    bottomSheetLayout.showWithSheetView(groupMembersView.contentView)
    // Dismissal is the only step in this code that turns the back gesture on again.
    bottomSheetLayout.addOnSheetDismissedListener(object : OnSheetDismissedListener {
        override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
            activity.restoreBackGesture()
        }
    })
    activity.disableBackGesture()

    logFastSectionSwitch(section)
    val usageEvent = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.method, "view_all_members")
            .set(UsageEvent.CommonEventData.type, section.tocSection.feedType)
            .set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
    usageEvent.submit()
}

fun logFastSectionSwitch(section: Section?) {
    AdUtil.createUsageEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap_fast_section_switcher, section).submit()
}

fun logMagazineEdit(method: UsageEvent.MethodEventData, navFrom: String, topicIds: List<TopicInfo>?) {
    val event = UsageEvent.create(UsageEvent.EventAction.tap_edit, UsageEvent.EventCategory.magazine)
            .set(UsageEvent.CommonEventData.method, method)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
    // With no topic list, target_id is left unset; otherwise it holds the topics' remote ids
    // joined by commas, e.g. a,b.
    if (topicIds != null) {
        event.set(UsageEvent.CommonEventData.target_id, topicIds.joinToString(",") { it.remoteid })
    }
    event.submit()
}
