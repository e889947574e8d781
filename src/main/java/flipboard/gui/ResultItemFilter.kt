package flipboard.gui

import flipboard.model.CommentaryResult
import rx.functions.Func1

// Keeps the first result as it is and drops any later one that lacks an item or commentary.
internal object ResultItemFilter : Func1<List<CommentaryResult.Item>, MutableList<CommentaryResult.Item>> {
    /**
     * For results A, B(no item), C, the output is A and C. A is kept even when it lacks fields.
     * The mutable copy lets the caller change the list.
     */
    override fun call(items: List<CommentaryResult.Item>): MutableList<CommentaryResult.Item> =
            items.filterIndexed { index, item ->
                index == 0 || (item.item != null && item.commentary != null)
            }.toMutableList()
}
