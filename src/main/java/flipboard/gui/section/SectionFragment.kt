/*
 * Shows one section as a fragment. onCreateView reads the section id and the origin from the
 * arguments that build set, registers the section with the user and wraps it in a SectionView,
 * whose content view becomes the fragment's view. The fragment's lifecycle then drives that view:
 * shown on resume and hidden on pause, saved into the instance bundle and restored on recreation,
 * and destroyed along with the fragment's view.
 */
package flipboard.gui.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity2
import flipboard.activities.FlipboardFragment
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

/**
 * The screen of one section: a [SectionView] (its flippable pages) for the section the fragment
 * was built for. The section view keeps its pages and position across recreation.
 */
class SectionFragment : FlipboardFragment() {

    /** The section's view, from the creation of the fragment's view until its destruction. */
    @JvmField
    var sectionView: SectionView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without arguments or a section id there is nothing to show, so no view is created.
        val args = arguments ?: return null
        val sectionId = args.getString(ARG_SECTION_ID) ?: return null
        val launchedExternally = args.getBoolean(ARG_LAUNCHED_EXTERNALLY)
        // An explicit origin wins. Otherwise the origin is external for a launch from outside the
        // app and section for any other launch; for example, build(id, null, true) reports
        // external.
        val navFrom = args.getString(ARG_NAV_FROM) ?: if (launchedExternally) NAV_FROM_EXTERNAL else NAV_FROM_SECTION
        // A section the user doesn't have yet is opened by its id alone, registered (not followed)
        // so that its items can be found by the section's id, as the reader does.
        val section = FlipboardManager.instance.user.createSection(sectionId, null, null, null, null)
        // The section's pages are made by its paginator; the view becomes visible on resume.
        val view = SectionView(navFrom, true, section, null, true, true, createPaginator = true, showAds = true, visible = false) { activity as? FlipboardActivity2 }
        sectionView = view
        // The section screen refreshes its feed when its first page is over-flipped.
        view.pullToRefreshEnabled = true
        // On first creation no bundle was saved, so restoreState receives null.
        view.restoreState(savedInstanceState?.getBundle(STATE_SECTION_VIEW))
        return view.contentView
    }

    override fun onResume() {
        super.onResume()
        // The section view counts as visible only between onResume and onPause.
        sectionView?.updateVisibility(true, false)
    }

    override fun onPause() {
        // Hidden before super.onPause, so the view hears that it left while the fragment is still
        // resumed.
        sectionView?.updateVisibility(false, false)
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing is stored when there is no view or saveState gives null, so the next creation
        // restores from null.
        sectionView?.saveState()?.let { outState.putBundle(STATE_SECTION_VIEW, it) }
    }

    override fun onDestroyView() {
        // The view is destroyed and dropped before super, so later calls such as getFeedItems or
        // onResume find null instead of a destroyed view.
        sectionView?.destroy()
        sectionView = null
        super.onDestroyView()
    }

    /** The items of the section shown, or null before the fragment has its view. */
    fun getFeedItems(): List<FeedItem>? = sectionView?.section?.items

    /**
     * The companion is named factory, so Java callers reach build as
     * SectionFragment.factory.build.
     */
    companion object factory {
        /**
         * Argument and state keys. build writes them, while onCreateView and onSaveInstanceState
         * read them, so both sides must use the same strings.
         */
        private const val ARG_SECTION_ID = "sid"
        private const val ARG_NAV_FROM = "flipboard_nav_from"
        private const val ARG_LAUNCHED_EXTERNALLY = "launched_externally"
        private const val STATE_SECTION_VIEW = "section_view"
        private const val NAV_FROM_EXTERNAL = "external"
        private const val NAV_FROM_SECTION = "section"

        /**
         * A fragment for the section with the id. launchedExternally tells that the section was
         * opened from outside the app (a link, a partner, a notification), which is reported as
         * where the visit came from when no other origin is given.
         */
        fun build(sectionId: String?, navFrom: String?, launchedExternally: Boolean): SectionFragment {
            val fragment = SectionFragment()
            // A null sectionId is stored as given and makes onCreateView return no view.
            fragment.arguments = Bundle().apply {
                putString(ARG_SECTION_ID, sectionId)
                putString(ARG_NAV_FROM, navFrom)
                putBoolean(ARG_LAUNCHED_EXTERNALLY, launchedExternally)
            }
            return fragment
        }
    }
}
