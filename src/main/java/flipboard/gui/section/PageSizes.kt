package flipboard.gui.section

object PageSizes {
    /**
     * Number of pages to look ahead when choosing a template.
     */
    var pageSize = 1
}
