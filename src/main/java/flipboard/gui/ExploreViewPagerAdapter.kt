/*
 * Pager adapter in which each page is a list view showing one tab's drawer items, with page views
 * recycled through an object pool keyed by the holder class. instantiateItem reuses or inflates a
 * view, attaches a fresh ContentDrawerAdapter and records the tab's list on the holder;
 * destroyItem clears that list and returns the view to the pool. getItemPosition uses the recorded
 * list to place pages after tabItems changes. The page-0 adapter is kept for the auto-flip calls,
 * and the companion function orders config sections into one tab's items.
 */
package flipboard.gui

import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import flipboard.activities.FlipboardActivity2
import flipboard.app.R
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemHeader
import flipboard.service.ContentDrawerHandler
import flipboard.toolbox.ObjectPool

internal class ExploreViewPagerAdapter(val activity: FlipboardActivity2) : PagerAdapter() {
    /**
     * The page count comes from tabItems, and getPageTitle indexes tabTitles by the same position,
     * so tabTitles needs at least as many entries.
     */
    var tabItems: List<List<ContentDrawerListItem>> = emptyList()
    var tabTitles: List<String> = emptyList()
    private val viewPool = ObjectPool<Any>(1, 3)
    private var currentAdapter: ContentDrawerAdapter? = null

    override fun getPageTitle(position: Int): CharSequence = tabTitles[position].uppercase()

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun getCount(): Int = tabItems.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val v: View
        val holder: ExploreTabViewHolder
        // Null means the pool had no spare view; a new one is inflated and tagged with its holder,
        // which a later reuse reads back from the tag.
        val gettedView = viewPool.get(ExploreTabViewHolder::class, View::class.java) as View?
        if (gettedView == null) {
            v = LayoutInflater.from(activity).inflate(R.layout.fragment_discovery_explore_tab_list_view, container, false)
            holder = ExploreTabViewHolder(v)
            v.tag = holder
        } else {
            v = gettedView
            holder = v.tag as ExploreTabViewHolder
        }
        // A new adapter is made on every instantiation, even when the view itself is reused.
        val adapter = ContentDrawerAdapter(activity)
        holder.listView.adapter = adapter
        if (position == 0) {
            currentAdapter = adapter
        }
        // The holder keeps this exact list object so getItemPosition can match it by reference.
        holder.items = tabItems[position]
        adapter.setItems(tabItems[position])
        container.addView(v)
        return v
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val view = obj as View
        container.removeView(view)
        val holder = view.tag as ExploreTabViewHolder
        holder.items = null
        viewPool.release(ExploreTabViewHolder::class, obj)

        currentAdapter = null
    }

    /**
     * Compares list references, not contents: if tabItems is replaced with new list objects, every
     * existing page returns POSITION_NONE and is rebuilt, while a page whose list object moved
     * from index 2 to index 0 reports 0.
     */
    override fun getItemPosition(obj: Any): Int {
        val items = (obj as View).tag.let { it as ExploreTabViewHolder }.items
        tabItems.forEachIndexed { index, list ->
            if (list === items) {
                return index
            }
        }
        return PagerAdapter.POSITION_NONE
    }

    /**
     * Acts only when a page-0 adapter is held and it has a carousel; otherwise it returns null.
     */
    fun startAutoFlip() = currentAdapter?.carouselView?.startAutoScroll(2000)

    fun stopAutoFlip() = currentAdapter?.carouselView?.stopAutoScroll()

    companion object {
        // Example: subheads "Sports", "" and "Publishers" yield the arranged bricks first, then a
        // PUBLISHERS header with its items, then a SPORTS header with its items.
        @JvmStatic @JvmName("toPageItems") fun buildDrawerItems(scharitems: List<ConfigSection>): List<ContentDrawerListItem> {
            val drawerItems = mutableListOf<ContentDrawerListItem>()
            val groups = mutableMapOf<String?, MutableList<ConfigSection>>()

            // mutableMapOf keeps insertion order, so leftover groups later appear in the order
            // their subhead was first seen.
            scharitems.forEach { item ->
                groups.getOrPut(item.subhead) { mutableListOf() }.add(item)
            }

            // The empty-subhead group gets no header, and only its items that have a brick go to
            // arrangeBricks.
            groups.remove("")?.let { topics ->
                topics.filter { it.brick != null }.takeIf { it.isNotEmpty() }?.let { filteredTopics ->
                    drawerItems.addAll(ContentDrawerHandler.arrangeBricks(filteredTopics))
                }
            }

            // These two groups come first, in this order; items without a remoteid are dropped,
            // and a group left empty adds neither header nor items.
            listOf("Sections", "Publishers").forEach { headerId ->
                groups.remove(headerId)?.let { items ->
                    items.filter { it.remoteid != null }.takeIf { it.isNotEmpty() }?.let { filteredItems ->
                        drawerItems.add(ContentDrawerListItemHeader(headerId.uppercase(), null))
                        drawerItems.addAll(filteredItems)
                    }
                }
            }

            // add all the others groups
            groups.forEach { (headerId, items) ->
                items.filter { it.remoteid != null }.takeIf { it.isNotEmpty() }?.let { filteredItems ->
                    if (!headerId.isNullOrEmpty()) {
                        drawerItems.add(ContentDrawerListItemHeader(headerId.uppercase(), null))
                    }
                    drawerItems.addAll(filteredItems)
                }
            }
            return drawerItems
        }
    }

    private class ExploreTabViewHolder(itemView: View) {
        val listView: ListView = itemView.findViewById(R.id.explore_tab_list_view)
        var items: List<ContentDrawerListItem>? = null
    }
}
