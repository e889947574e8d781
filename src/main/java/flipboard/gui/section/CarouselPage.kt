/*
 * Defines a page contract for a horizontal carousel. The page is told when it becomes active and
 * when it stops. By default it does not page itself, so the carousel handles paging.
 */
package flipboard.gui.section

/**
 * A page shown inside a horizontal carousel (a storyboard): it is told when it becomes the
 * carousel's current page and when it stops being it.
 */
interface CarouselPage {

    fun setCarouselPageActive(active: Boolean)

    /** Whether the page takes part in the carousel's own paging (a video page that pages itself). */
    fun supportsCarouselPaging(): Boolean = false
}
