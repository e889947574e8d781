/*
 * Flattens a section's items into the list a widget steps through. Groups are opened recursively
 * in order, only showable stories are kept, and every collect replaces the previous list.
 */
package flipboard.widget

import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The section a widget shows and the items it steps through: the section's stories that have a
 * picture, groups opened into their stories, in the section's order.
 */
class WidgetSection(@JvmField val section: Section) {
    @JvmField val items: MutableList<FeedItem> = mutableListOf()

    /** Fills the items from the section's current items, replacing those collected before. */
    @Synchronized
    fun collectImageItems() {
        items.clear()
        section.getItems().forEach { collect(it) }
    }

    private fun collect(item: FeedItem) {
        // The group itself is never added, even if it would pass isShowable. For example, a story
        // A with a picture, a group holding B (no picture) and C (with a picture), and a status
        // update D give [A, C].
        if (item.isGroup) {
            item.items?.forEach { collect(it) }
        } else if (isShowable(item)) {
            items.add(item)
        }
    }

    companion object {
        /**
         * A story the widget can show: it has an id to open it by and a picture for the background,
         * and it is not a section link, a section's cover, a status update or muted by the user.
         */
        @JvmStatic
        fun isShowable(item: FeedItem): Boolean =
                item.id != null && item.availableImage != null && !item.isSection && !item.isSectionCover &&
                        !item.isStatus && !Section.isMuted(item)
    }
}
