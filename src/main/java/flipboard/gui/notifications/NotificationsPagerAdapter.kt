/*
 * Serves two fixed pages to a ViewPager: recent notifications at position 0 and shared-with-you
 * items at position 1. Both page objects are built once in the constructor, and their existing
 * views are attached and detached as the pager asks. Removing a page pauses or unsubscribes it,
 * and each change of the primary page sends that page's enter tracking call once.
 */
package flipboard.gui.notifications

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity2
import flipboard.app.R
import flipboard.gui.tabs.TabPageCallbacks

/**
 * Pager adapter for a toggle between two views of notifications:
 *
 * - [NotificationsFragment] showing recent notification items
 * - [SharedWithYouPresenter] showing items shared with the current user
 */
class NotificationsPagerAdapter(private val activity: FlipboardActivity2) : PagerAdapter(), TabPageCallbacks {
    /**
     * Starts at -1 so the first setPrimaryItem call always counts as a change and fires tracking.
     */
    private var currentPosition = -1
    @JvmField val recentPage: NotificationsFragment = NotificationsFragment(activity)
    @JvmField val sharedPage: SharedWithYouPresenter = SharedWithYouPresenter(activity)

    /**
     * Returns 0 for every position.
     */
    override fun getPageIndex(position: Int): Int {
        return 0
    }

    override fun getPageTitle(position: Int): CharSequence {
        val resId = when (position) {
            0 -> R.string.notification_tab_recent
            1 -> R.string.shared_with_you
            else -> {
                throw IllegalArgumentException("Can't get title for position $position")
            }
        }
        return activity.getString(resId)
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        super.setPrimaryItem(container, position, `object`)
        // The pager calls setPrimaryItem repeatedly for the same page, so tracking only fires when
        // the position actually changes.
        if (currentPosition != position) {
            currentPosition = position
            when (position) {
                0 -> NotificationsFragment.trackEnter()
                1 -> SharedWithYouPresenter.trackEnter()
            }
        }
    }

    override fun getCount(): Int {
        return 2
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // instantiateItem returns the page view itself as the key object, so an identity check is
        // enough.
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view: View = when (position) {
            // Reuses the views built in the constructor instead of creating new ones, so each view
            // must already be detached from any parent before it is added here.
            0 -> recentPage.view
            1 -> sharedPage.rootView
            else -> {
                throw IllegalArgumentException("Can't create page for position $position")
            }
        }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {

        // Positions outside 0 and 1 skip this cleanup.
        when (position) {
            0 -> {
                container.removeView(recentPage.view)
                recentPage.pause()
            }
            1 -> {
                container.removeView(sharedPage.rootView)
                sharedPage.unsubscribe()
            }
        }
        super.destroyItem(container, position, `object`)
    }

    companion object
}
