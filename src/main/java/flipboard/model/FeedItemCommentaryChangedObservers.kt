/*
 * Singleton factory that builds an empty list of weak references to commentary observers, with
 * initial capacity five, so the list does not keep observers alive.
 */
package flipboard.model

import java.lang.ref.WeakReference

private object FeedItemCommentaryChangedObservers : (() -> ArrayList<WeakReference<FeedItem.CommentaryChangedObserver>>) {
    override fun invoke(): ArrayList<WeakReference<FeedItem.CommentaryChangedObserver>> {
        return ArrayList<WeakReference<FeedItem.CommentaryChangedObserver>>(5)
    }
}
