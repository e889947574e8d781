/*
 * Runs SectionPaginator.paginate when invoked as an Rx Action0, so a scheduler can trigger
 * repagination.
 */
package flipboard.gui.section

import rx.functions.Action0

/**
 * Cuts the pages of a section again after the page size changed (run on the main thread once the
 * section view has its new size).
 */
class PaginateAction(private val paginator: SectionPaginator) : Action0 {
    override fun call() {
        paginator.paginate()
    }
}
