package flipboard.model

import flipboard.base.BaseModel

/**
 * URLs a VAST ad asks to be called at each playback event; an event with no URLs is null.
 */
class Tracking(
        val start: List<String>?,
        val firstQuartile: List<String>?,
        val midpoint: List<String>?,
        val thirdQuartile: List<String>?,
        val complete: List<String>?,
        val pause: List<String>?,
        val fullscreen: List<String>?) : BaseModel()
