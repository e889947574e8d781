/*
 * A ViewPager whose touch paging can be switched off: while disableSwipe is true it neither
 * intercepts nor handles touch events, so touches are left for its children or its parent. When
 * disableSwipe is false, it acts as a plain ViewPager.
 */
package flipboard.gui.community

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class GroupMemberViewPager : ViewPager {
    var disableSwipe = false

    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (disableSwipe) {
            return false
        }

        return super.onTouchEvent(event)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (disableSwipe) {
            return false
        }

        return super.onInterceptTouchEvent(event)
    }
}
