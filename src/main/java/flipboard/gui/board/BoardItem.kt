/*
 * Sealed set of board list entries with a mutable type code: a carousel page that wraps a Section
 * with optional view and back-press listener slots, and a creator entry.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity2
import flipboard.gui.section.SectionView
import flipboard.service.Section

sealed class BoardItem(var type: Int) {
    class SectionCarouselPage(type: Int, val section: Section) : BoardItem(type) {
        var sectionView: SectionView? = null
        var listener: FlipboardActivity2.BackPressedListener? = null

        override fun toString(): String {
            return section.title + " : " + section.tocSection.getRemoteid()
        }
    }

    class CreatorItem(type: Int) : BoardItem(type) {
        override fun toString(): String {
            return "CREATOR"
        }
    }
}
