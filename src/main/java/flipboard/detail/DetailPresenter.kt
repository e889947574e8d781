/*
 * Builds the detail screen's flip view, which turns sideways on tablets and up-down on phones,
 * backed by a DetailPagerAdapter over the given items and opened at startIndex. It also holds the
 * viewing-time counters that DetailViewActivity updates on resume and pause and reads on destroy.
 */
package flipboard.detail

import android.os.SystemClock
import flipboard.activities.FlipboardActivity2
import flipboard.feeditem.ContentItem
import flipboard.flip.FlipView
import flipboard.service.FlipboardManager

class DetailPresenter(
    activity: FlipboardActivity2,
    val sectionId: String,
    private val items: List<ContentItem>,
    startIndex: Int) {
    val flipView: FlipView

    // Timing
    var resumedAt: Long = 0
    var totalElapsed: Long = 0

    init {
        flipView = FlipView(activity).apply {
            orientation = if (FlipboardManager.instance.isTablet2)
                FlipView.Orientation.HORIZONTAL else
                FlipView.Orientation.VERTICAL

            adapter = DetailPagerAdapter(activity, items)
            currentItem = startIndex

        }

        resumedAt = SystemClock.elapsedRealtime()
    }
}
