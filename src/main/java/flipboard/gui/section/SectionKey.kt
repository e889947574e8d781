/*
 * Pairs a section id with a timestamp; nothing more.
 */
package flipboard.gui.section

class SectionKey(val sectionId: String, val timestamp: Long)
