/*
 * Reply target state: IDLE has no target comment, ACTIVE has one.
 */
package flipboard.gui.comments

enum class ReplyState {

    IDLE,

    ACTIVE,

}
