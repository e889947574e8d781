/*
 * Flips the FlipView to each position the scrubber reports, without animation.
 */
package flipboard.gui.section

import flipboard.flip.FlipView

class SectionScrubberListener(private val flipView: FlipView) : SectionScrubber.PositionListener {
    override fun onPositionChanged(i: Int) {
        flipView.flipTo(i, false)
    }
}
