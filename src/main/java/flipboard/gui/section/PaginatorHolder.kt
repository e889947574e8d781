package flipboard.gui.section

import flipboard.util.Logger2

/**
 * Logger for paginator messages.
 */
val paginator = Logger2.getLogger("paginator")
