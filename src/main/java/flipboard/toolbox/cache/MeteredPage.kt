/*
 * An interface made only of defaults. setMetered passes the same flag straight to setActive, whose
 * default just returns it, and isVideoItem defaults to false. An implementer reacts by overriding
 * setActive and isVideoItem.
 */
package flipboard.toolbox.cache

/**
 * A page (a view) that is told whether the network is metered, so that it can hold back
 * costly loads such as autoplaying video. Pages that do not care keep the default, which
 * ignores it.
 */
interface MeteredPage {
    fun setMetered(metered: Boolean) {
        setActive(metered)
    }

    /** Turns the page's content (loading, playing) on or off; returns the new state. */
    fun setActive(active: Boolean): Boolean = active

    /** Whether the page plays a video, the costly load a metered network holds back. */
    val isVideoItem: Boolean
        get() = false
}
