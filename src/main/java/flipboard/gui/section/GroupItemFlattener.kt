package flipboard.gui.section

import flipboard.model.FeedItem

/**
 * Usable as a function value as well as through the static call.
 */
object GroupItemFlattener : (SectionPageGroup) -> List<FeedItem> {
    override fun invoke(group: SectionPageGroup): List<FeedItem> = flattenItems(group)

    @JvmStatic
    fun flattenItems(group: SectionPageGroup): List<FeedItem> {
        val usedItems = mutableListOf<FeedItem>()

        // For list items, add each individual item in place of the list.
        for (item in group.items) {
            if (item.isType("list")) {
                // A list with no referred items adds nothing.
                item.referredByItems?.let { usedItems.addAll(it) } // Add the referred items
            } else {
                usedItems.add(item)
            }
        }
        return usedItems
    }
}
