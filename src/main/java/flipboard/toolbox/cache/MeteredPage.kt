package flipboard.toolbox.cache

/**
 * A page (a view) that its screen tells, through [setMetered], whether it is the page shown and
 * resumed (true) or not (false), so that it can start or hold back costly loads such as
 * autoplaying video. The default passes the flag on to [setActive].
 */
interface MeteredPage {
    fun setMetered(metered: Boolean) {
        setActive(metered)
    }

    /** Turns the page's content (loading, playing) on or off; returns the new state. */
    fun setActive(active: Boolean): Boolean = active

    /** Whether the page plays a video, the costly load held back while it is not shown. */
    val isVideoItem: Boolean
        get() = false
}
