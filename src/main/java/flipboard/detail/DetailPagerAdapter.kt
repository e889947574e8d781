/*
 * Feeds the flip view one DetailItemView per content item. instantiateItem builds the view, adds
 * it to the container and returns the view itself as the page key. Because of that,
 * isViewFromObject is a plain identity test and destroyItem removes the key directly as a view.
 */
package flipboard.detail

import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity2
import flipboard.feeditem.ContentItem
import flipboard.feeditem.ValidWebItem
import flipboard.flip.FlipAdapter

class DetailPagerAdapter(private val activity: FlipboardActivity2, private val items: List<ContentItem>) : FlipAdapter() {

    override fun getCount(): Int {
        return items.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val contentItem = items[position]
        // Each call builds a fresh view, so a page that is created again after destroyItem loads
        // its URL again.
        val detailItemView = when (contentItem) {
            is ValidWebItem -> DetailItemView(activity, contentItem)
        }

        container.addView(detailItemView)

        return detailItemView
    }

    override fun destroyItem(container: ViewGroup, obj: Any) {
        container.removeView(obj as View?)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }
}
