/*
 * A labeled, prioritized action carried as a list item with its callback.
 */
package flipboard.gui.section

class SectionActionItem(val actionName: String, val label: String?, val priority: Int, val doAction: () -> Unit) : ListItem(1)
