/*
 * Base row type; viewType selects SectionAdapter's view holder.
 */
package flipboard.gui.section

abstract class ListItem(val viewType: Int)
