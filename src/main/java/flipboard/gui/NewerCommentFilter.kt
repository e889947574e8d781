/*
 * Keeps only commentary entries that are comments created strictly after the given time.
 */
package flipboard.gui

import flipboard.model.Commentary
import rx.functions.Func1

internal class NewerCommentFilter(private val dateCreated: Long) : Func1<Commentary, Boolean> {
    override fun call(commentary: Commentary): Boolean =
            commentary.isComment && commentary.dateCreated > dateCreated
}
