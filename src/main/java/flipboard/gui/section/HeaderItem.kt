/*
 * Header row data: a title, action text and a tap callback.
 */
package flipboard.gui.section

class HeaderItem(val title: String?, val subtitle: String? = null, val doAction: () -> Unit = {}) : ListItem(SectionAdapter.HEADER_TYPE)
