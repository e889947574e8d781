/*
 * Holds a top-level zero index and a named logger.
 */
package flipboard.gui.board

import flipboard.util.Logger2

val index = 0

val pager = Logger2.getLogger("home carousel pager")
