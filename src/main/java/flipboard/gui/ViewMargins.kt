package flipboard.gui

import android.view.View
import android.view.ViewGroup

/*
 * Sizes and placing of a measured child as read by the hand-laid-out views, in Kotlin form; see
 * [LayoutHelperView] (sizes include margins and are 0 for a view that is gone; the layout functions
 * return the space the view took).
 */

val View.heightWithMargins: Int
    get() = LayoutHelperView.getHeightWithMargins(this)

/** The width this child takes in its row: its measured width plus its margins. */
val View.widthUsed: Int
    get() = LayoutHelperView.getWidthWithMargins(this)

/** The child's start margin (0 without margin layout params). */
fun View.startMargin(): Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.marginStart ?: 0

/** Places the view from the left edge [left], within [top, bottom] by the vertical gravity; returns the width taken. */
fun View.layoutVertically(left: Int, top: Int, bottom: Int, gravity: Int): Int =
        LayoutHelperView.layoutChildFromLeft(this, left, top, bottom, gravity)

/** Places the view from the right edge [right], within [top, bottom] by the vertical gravity; returns the width taken. */
fun View.layoutEnd(right: Int, top: Int, bottom: Int, gravity: Int): Int =
        LayoutHelperView.layoutChildFromRight(this, right, top, bottom, gravity)

/** Places the view from [top] down, within [left, right] by the horizontal gravity; returns the height taken. */
fun View.layoutVertical(top: Int, left: Int, right: Int, gravity: Int): Int =
        LayoutHelperView.layoutChild(this, top, left, right, gravity)

/** Places the view centred in the rectangle. */
fun View.layoutView(left: Int, top: Int, right: Int, bottom: Int) =
        LayoutHelperView.setBounds(this, left, top, right, bottom)
