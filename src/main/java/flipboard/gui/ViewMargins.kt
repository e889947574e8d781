package flipboard.gui

import android.view.View
import android.view.ViewGroup

/**
 * Sizes of a measured child together with its margins, as read by the hand-laid-out views
 * (0 for a view that is gone), see [LayoutHelperView].
 */
val View.heightWithMargins: Int
    get() = LayoutHelperView.getHeightWithMargins(this)

val View.widthWithMargins: Int
    get() = LayoutHelperView.getWidthWithMargins(this)

/** The width this child takes in its row: its measured width plus its margins. */
val View.widthUsed: Int
    get() = LayoutHelperView.getWidthWithMargins(this)

/** The height this child takes in its column: its measured height plus its margins. */
val View.outerHeight: Int
    get() = LayoutHelperView.getHeightWithMargins(this)

/** The child's start margin (0 without margin layout params). */
fun View.startMargin(): Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.marginStart ?: 0
