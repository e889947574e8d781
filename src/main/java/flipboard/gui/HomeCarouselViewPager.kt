/*
 * A ViewPager for the home carousel that can animate page changes slowly through a custom Scroller
 * and run a callback once the pager settles. scrollToPage sets a 1500 ms duration and blocks
 * touch. The page-change listener restores both when the scroll state returns to idle, and then
 * runs the pending action. activate forwards visibility to whichever page is current.
 */
package flipboard.gui

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.Interpolator
import android.widget.Scroller
import flipboard.gui.board.HomeCarouselAdapter
import flipboard.toolbox.cache.Cache
import flipboard.util.ShareUtil

class HomeCarouselViewPager(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs), Cache {
    /**
     * Holds at most one callback. It is taken and cleared at idle, or run early when a newer
     * scrollToPage replaces it.
     */
    private var pendingAction: (() -> Unit)? = null
    private val interpolator: Interpolator
    /**
     * -1 means use the duration the pager passes to the scroller; any other value overrides it.
     */
    private var scrollDuration: Int = 0

    private var touchEnabled: Boolean = false
    private var scrollEnabled: Boolean = false

    var active: Boolean = false

    init {
        touchEnabled = true
        // Ease-out curve for page changes
        interpolator = Interpolator { input ->
            val t = input - 1f
            // Ease-out: input 0 gives 0, input 0.5 gives t = -0.5 and -0.03125 + 1 = 0.96875, and
            // input 1 gives 1.
            t * t * t * t * t + 1f
        }
        scrollDuration = -1
        // Sets the declared field named here to a CarouselScroller; if the field is absent or
        // inaccessible, the exception is swallowed and the pager keeps its own scrolling.
        try {
            val scroller = ViewPager::class.java.getDeclaredField("e")
            scroller.isAccessible = true
            scroller.set(this, CarouselScroller(context, interpolator))
        } catch (e: NoSuchFieldException) {
        } catch (e: IllegalArgumentException) {
        } catch (e: IllegalAccessException) {
        }

        scrollEnabled = true

        addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    scrollDuration = -1
                    touchEnabled = true
                    // The action is cleared before it is invoked, so an action that itself calls
                    // scrollToPage is not run a second time.
                    val currentAction = pendingAction
                    pendingAction = null
                    currentAction?.invoke()
                }
            }
        })
    }

    fun setScrollEnabled(scrollEnabled: Boolean) {
        this.scrollEnabled = scrollEnabled
    }

    /**
     * With count 5 and currentPage 4, the last page is treated as the header and the flag is
     * propagated to its content; any other page updates that section page's visibility.
     */
    override fun activate(active: Boolean): Boolean {
        this.active = active
        val pagerAdapter = adapter
        if (pagerAdapter is HomeCarouselAdapter) {
            val adapter = pagerAdapter as HomeCarouselAdapter?
            val currentPage = adapter!!.currentPage
            if (currentPage == adapter.count - 1) {
                ShareUtil.propagateToChildren(adapter.headerPage?.contentView, active)
            } else {
                val view = adapter.getSectionPage(currentPage)
                view?.updateVisibility(active, true)
            }
        }
        return active
    }

    /**
     * Reporting that no child can scroll keeps horizontal drags with the pager rather than its
     * children.
     */
    override fun canScroll(v: View, checkV: Boolean, dx: Int, x: Int, y: Int): Boolean {
        return false
    }

    /**
     * While touchEnabled is false during a programmatic scroll, all touches are dropped.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return touchEnabled && super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return scrollEnabled && super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return scrollEnabled && super.onTouchEvent(ev)
    }

    /**
     * If the pager is already on the target page, postAction runs immediately and no scroll or
     * idle callback occurs.
     */
    fun scrollToPage(page: Int, delay: Long = 0, postAction: (() -> Unit)? = null) {
        if (currentItem == page) {
            postAction?.invoke()
        } else {
            scrollDuration = 1500
            touchEnabled = false
            // Any action still pending from an earlier call runs now, so it is not lost when it is
            // replaced.
            pendingAction?.invoke()
            pendingAction = postAction
            if (delay > 0L) {
                postDelayed(Runnable { setCurrentItem(page) }, delay)
            } else {
                setCurrentItem(page)
            }
        }
    }

    private inner class CarouselScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            // Both overloads apply scrollDuration when it is set, so either entry point gets the
            // 1500 ms animation.
            if (scrollDuration != -1) {
                super.startScroll(startX, startY, dx, dy, scrollDuration)
            } else {
                super.startScroll(startX, startY, dx, dy)
            }
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, if (scrollDuration != -1) scrollDuration else duration)
        }
    }
}
