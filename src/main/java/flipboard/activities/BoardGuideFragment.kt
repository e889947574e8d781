/*
 * Hosts one ProfileView as the fragment's whole view and starts it each time the fragment becomes
 * visible while that view still exists, passing the navigation source read from the fragment's
 * arguments.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.gui.board.ProfileView
import java.util.HashMap

class BoardGuideFragment : BaseFragment() {
    private var boardView: ProfileView? = null

    private var cache: HashMap<Any, Any>? = null

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        val context = inflater.context
        boardView = ProfileView(context)

        return boardView!!
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the reference here makes onVisibilityChanged skip ProfileView.start once the
        // view is gone.
        boardView = null
        clearCache()
    }

    override fun onVisibilityChanged(z: Boolean) {
        super.onVisibilityChanged(z)
        if (z && boardView != null) {
            val string = arguments?.getString("flipboard_nav_from")
            // With no arguments or no "flipboard_nav_from" entry, the section falls back to
            // "simple_content_guide".
            val section = string ?: "simple_content_guide"
            ProfileView.start(section)
        }
    }

    override fun clearCache() {
        if (cache != null) {
            cache!!.clear()
        }
    }
}
