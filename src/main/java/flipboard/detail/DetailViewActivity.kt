/*
 * Hosts the detail flip view: onCreate reads the section id, item list and start index and hands
 * them to DetailPresenter. It takes these from saved state when there is any, and otherwise from
 * the launching intent. The lifecycle methods add up the time spent resumed in the presenter's
 * counters, and the total is emitted with the section id when the activity is destroyed. Back
 * first walks the current page's web history and only then leaves the screen.
 */
package flipboard.detail

import android.os.Bundle
import android.os.SystemClock
import flipboard.activities.FlipboardActivity2
import flipboard.feeditem.ContentItem
import flipboard.gui.section.SectionKey
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.service.FlipboardManager

class DetailViewActivity : FlipboardActivity2() {
    private lateinit var presenter: DetailPresenter
    private lateinit var sectionId: String
    private lateinit var items: List<ContentItem>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state comes first, so a recreated activity reopens on the page stored in
        // onSaveInstanceState rather than the original start index.
        val bundle = savedInstanceState ?: intent.extras

        sectionId = bundle.getString(EXTRA_SECTION_ID)
        items = bundle.getParcelableArrayList<ContentItem>(EXTRA_ITEMS)

        presenter = DetailPresenter(this, sectionId, items, bundle.getInt(EXTRA_START_INDEX))

        setContentView(presenter.flipView)
    }

    override fun onResume() {
        super.onResume()
        presenter.resumedAt = SystemClock.elapsedRealtime()
    }

    override fun onPause() {
        // Adds the span since the last resume; resumed at 5000 and paused at 8000 adds 3000.
        presenter.totalElapsed += SystemClock.elapsedRealtime() - presenter.resumedAt
        // the time up to now is counted, so nothing is running until the next resume
        presenter.resumedAt = 0
        super.onPause()
    }

    override fun onDestroy() {
        var totalElapsed = presenter.totalElapsed
        // resumedAt is 0 after onPause, so this adds a span only when destroy arrives while timing
        // is still running.
        if (presenter.resumedAt > 0) {
            totalElapsed += SystemClock.elapsedRealtime() - presenter.resumedAt
        }

        SectionViewUsageTracker.eventBus.emit(SectionKey(presenter.sectionId, totalElapsed))
        super.onDestroy()
    }

    override fun onBackPressed() {
        val currentView = presenter.flipView.currentView
        var handled = false

        if (currentView is DetailItemView) {
            val uptimeMillis = SystemClock.uptimeMillis()
            // With isBriefingPlus, or within 400 ms of the last counted press, the web history is
            // skipped and the press falls through to super; lastBackTime changes only when this
            // check passes.
            if (!FlipboardManager.instance.isBriefingPlus &&
                    uptimeMillis - currentView.lastBackTime >= 400) {
                currentView.lastBackTime = uptimeMillis
                if (currentView.webView.canGoBack()) {
                    currentView.webView.goBack()
                    handled = true
                }
            }
        }

        if (!handled) {
            super.onBackPressed()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString(EXTRA_SECTION_ID, sectionId)
        outState.putInt(EXTRA_START_INDEX, presenter.flipView.currentItem)
        outState.putParcelableArrayList(EXTRA_ITEMS, items.toArrayList())
    }

    override fun getScreenName(): String {
        return "item"
    }

    companion object {
        val EXTRA_ITEMS = "extra_items"
        val EXTRA_START_INDEX = "extra_start_index"
        val EXTRA_ITEM_JSON = "extra_item_json"
        val EXTRA_SECTION_ID = "extra_section_id"

        /**
         * Returns the same list when it already is an ArrayList and otherwise copies it, since
         * putParcelableArrayList needs an ArrayList.
         */
        fun <T> List<T>.toArrayList() = this as? ArrayList ?: ArrayList(this)
    }
}
