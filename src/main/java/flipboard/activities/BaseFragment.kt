/*
 * The four lifecycle hooks all recompute visibility through updateShown. It calls
 * onVisibilityChanged only when the new value differs from isShownToUser, so subclasses see each
 * change exactly once, never a repeat of the same value.
 */
package flipboard.activities

/**
 * A fragment told when it comes into and goes out of the user's sight: when it resumes or pauses,
 * when it is hidden or shown, and, inside a pager, when its page becomes or stops being the
 * current one.
 */
open class BaseFragment : FlipboardFragment() {
    /** Whether the fragment is in the user's sight, as last reported to onVisibilityChanged. */
    var isShownToUser = false
        private set

    /** Called whenever the fragment comes into (true) or goes out of (false) the user's sight. */
    open fun onVisibilityChanged(z: Boolean) {
    }

    /** Drops what the fragment keeps cached about its views; called when they are torn down. */
    open fun clearCache() {
    }

    /**
     * onResume and onPause pass the state they are entering; the other hooks fall back to
     * isResumed.
     */
    private fun updateShown(resumed: Boolean = isResumed) {
        // All three must hold. For example, a resumed fragment that is hidden, or whose pager page
        // is not current, counts as not shown.
        val shown = resumed && !isHidden && userVisibleHint
        if (shown != isShownToUser) {
            isShownToUser = shown
            onVisibilityChanged(shown)
        }
    }

    override fun onResume() {
        super.onResume()
        updateShown(true)
    }

    override fun onPause() {
        super.onPause()
        updateShown(false)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        updateShown()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        updateShown()
    }
}
