package flipboard.toolbox.cache

interface Cache: MeteredPage {
    /** Turns the page's content on or off; returns the new state. */
    fun activate(active: Boolean): Boolean

    override fun setMetered(metered: Boolean) {
        activate(metered)
    }
}
