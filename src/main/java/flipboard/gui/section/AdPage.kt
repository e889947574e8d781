/*
 * A section page that shows one ad. It passes no items to SectionPage, hides the header and marks
 * itself as an image page.
 */
package flipboard.gui.section

import android.content.Context
import android.view.View
import flipboard.model.Ad
import flipboard.service.Section

class AdPage(context: Context, group: SectionPageGroup, section: Section, navFrom: String, val ad: Ad) : SectionPage(context, group, section, null, navFrom) {
    init {
        headerView?.visibility = View.GONE
        isImagePage = true
    }
}
