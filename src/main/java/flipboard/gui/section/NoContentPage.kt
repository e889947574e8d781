/*
 * A section page shown while a section is loading or has nothing to show. It is built on a
 * loading-type group that uses the first section page template and keeps its header visible. Its
 * only content is a NoContentView bound to the section.
 */
package flipboard.gui.section

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import flipboard.app.R
import flipboard.gui.NoContentView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

class NoContentPage(context: Context, section: Section, navFrom: String) : SectionPage(context, group = SectionPageGroup(null, FlipboardManager.instance.getSectionPageTemplates()[0], FeedItem(FeedItem.TYPE_UNKNOWN), SectionPageGroup.PageType.LOADING).apply {
    headerHidden = false
}, section, null, navFrom) {

    private val noContentView: NoContentView

    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_light))
        noContentView = View.inflate(context, R.layout.no_content, null) as NoContentView
        noContentView.section = section
        addViewHolder(noContentView)
    }

    // Both loading toggles post through FlipboardManager's runOnUiThread, so callers need not
    // already be on the UI thread.
    fun showLoading() {
        FlipboardManager.instance.runOnUiThread {
            noContentView.setLoading(true)
        }
    }

    fun hideLoading() {
        FlipboardManager.instance.runOnUiThread {
            noContentView.setLoading(false)
        }
    }

    // Views of this page are not tracked.
    override fun shouldTrackViews(): Boolean = false
}
