/*
 * A single shared logger for the home carousel's pages; callers hand it a lambda instead of a
 * finished string.
 */
package flipboard.gui.board

import flipboard.util.Logger2

/**
 * Debug log of the home carousel's pages. A message is built only while the "home_carousel" log
 * is enabled.
 */
object CarouselLogger {
    private val log = Logger2.getLogger("home_carousel")

    fun d(message: () -> String) {
        if (log.enabled) {
            // The built text goes in as the argument to a "%s" pattern, so percent signs inside it
            // are not read as format codes.
            log.debug("%s", message())
        }
    }
}
