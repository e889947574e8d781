package flipboard.gui.comments

/**
 * Whether a reply target is set: IDLE means none, ACTIVE means one.
 */
internal enum class ReplyState {

    IDLE,

    ACTIVE,

}
