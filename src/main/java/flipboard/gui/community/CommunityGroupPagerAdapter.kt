/*
 * Builds a two-page pager for a community group. Page 0 lists all members, and every other
 * position lists the experts. Each page is a vertical RecyclerView fed by its own
 * ContributorAdapter. The adapters are public so callers can add contributors to them, while the
 * lists are built once in init and handed back from instantiateItem.
 */
package flipboard.gui.community

import android.support.v4.view.PagerAdapter
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity2
import flipboard.app.R
import flipboard.util.getActivity

class CommunityGroupPagerAdapter(private val activity: FlipboardActivity2) : PagerAdapter() {
    val membersAdapter = ContributorAdapter(activity, "members")
    val expertsAdapter = ContributorAdapter(activity, "experts")

    /**
     * Both lists are created once per adapter, so destroying and re-instantiating a page
     * reattaches the same view with its adapter and layout manager already set.
     */
    private val membersList = RecyclerView(activity)
    private val expertsList = RecyclerView(activity)

    /**
     * This matches because instantiateItem returns the page view itself as its key object.
     */
    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun getCount() = 2

    override fun getPageTitle(position: Int): CharSequence {
        return when(position) {
            0 -> activity.resources.getString(R.string.community_group_all_members)
            else -> activity.resources.getString(R.string.community_group_experts)
        }
    }

    init {
        membersList.apply {
            layoutManager = getActivity().let { LinearLayoutManager(it, LinearLayoutManager.VERTICAL, false) }
            adapter = membersAdapter
        }

        expertsList.apply {
            layoutManager = getActivity().let { LinearLayoutManager(it, LinearLayoutManager.VERTICAL, false) }
            adapter = expertsAdapter
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = when(position) {
            0 -> membersList
            else -> expertsList
        }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    companion object {
    }
}
