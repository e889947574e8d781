/*
 * Flips the given FlipView back to its first page, with animation, on every click.
 */
package flipboard.gui.section

import android.view.View

import flipboard.flip.FlipView

internal class LeftLabelClickListener(private val flipView: FlipView) : View.OnClickListener {
    override fun onClick(v: View) {
        flipView.flipTo(0, true)
    }
}
