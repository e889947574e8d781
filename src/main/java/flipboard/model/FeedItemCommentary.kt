/*
 * Singleton factory that returns whatever CommentaryResult.Item.make produces on each call.
 */
package flipboard.model

private object FeedItemCommentary : (() -> CommentaryResult.Item?) {
    override fun invoke(): CommentaryResult.Item? {
        return CommentaryResult.Item.make()
    }
}
