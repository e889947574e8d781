/*
 * Sets all four margins using start and end instead of left and right, then resolves them against
 * the params' current layout direction.
 */
package flipboard.gui

import android.view.ViewGroup

fun ViewGroup.MarginLayoutParams.setMargins(start: Int, top: Int, end: Int, bottom: Int) {
    marginStart = start
    topMargin = top
    marginEnd = end
    bottomMargin = bottom
    resolveLayoutDirection(layoutDirection)
}
