/*
 * Rx action that stores the boards in a response as local sections. Each board with a remote id
 * and a board id reuses the user's matching section, or creates a new board-feed section, then
 * records its root topic and saves it. Any other board is reported with its JSON and skipped, and
 * the loop carries on.
 */
package flipboard.service

import rx.functions.Action1
import flipboard.model.BoardsResponse
import flipboard.util.CrashReports
import flipboard.base.JsonParser

internal object BoardsResultHandler : Action1<BoardsResponse> {
    override fun call(boardsResponse: BoardsResponse) {
        for (board in boardsResponse.results) {
            if (board.remoteid.isNotEmpty() && !board.boardId.isNullOrEmpty()) {
                val section = FlipboardManager.instance.user.findSection(board.remoteid) ?: Section(board.remoteid,
                        Section.boardFeedType, board.title,
                        board.service, null, false)
                // A board without a root topic gets the same placeholder value that fetchBoardInfo
                // writes.
                section.meta2.rootTopic = board.rootTopic?.remoteid ?: "no_root_topic-bag_board"
                section.save()
            } else {
                CrashReports.reportWithInfo(IllegalStateException("board remoteid or boardId should not be null or empty"), JsonParser.toJson(board))
            }
        }
    }
}
