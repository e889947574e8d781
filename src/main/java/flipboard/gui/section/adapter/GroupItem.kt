/*
 * Wraps the single magazine that one grid tile displays.
 */
package flipboard.gui.section.adapter

import flipboard.model.Magazine

class GroupItem(val magazine: Magazine) {
}
