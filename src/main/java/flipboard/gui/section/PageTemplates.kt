/*
 * Holds fixed page templates for section pages that have no fitting server template. Each template
 * gives an id, a description, an item count and the content types it accepts (always ALL_TYPES).
 * Each also lists one area per item slot, in fractions of the page. SectionPage scales each area
 * by its content width and height, so the n-th item view fills the n-th area. In the two tablet
 * layouts, the last four numbers of each Area give its place in portrait: a full-width row a third
 * or a half as tall.
 */
package flipboard.gui.section

import flipboard.model.SectionPageTemplate
import flipboard.model.SectionPageTemplate.Area

/**
 * The page layouts built into the app, used when no template from the server fits: a single item
 * filling the page, the page sizes of numbered sections on tablets, and the layouts a franchise
 * group can ask for by name ("threeUpCover", "fourUpGrid"). Areas are fractions of the page.
 */
object PageTemplates {

    /**
     * Content types that every built-in template accepts. The list is shared by all five
     * templates, so none of them turns away an item type that another accepts.
     */
    private val ALL_TYPES = listOf("post", "image", "video", "audio", "status", "section", "album")

    /** One item filling the page; it may bleed to the edges. */
    @JvmField
    val DEFAULT = SectionPageTemplate("default", "One item on the page", 1, 0f, ALL_TYPES, false,
            listOf(Area(0f, 0f, 1f, 1f, true, true)))

    /** Three items on large tablets: three columns in landscape, three rows in portrait. */
    @JvmField
    val TABLET_LARGE = SectionPageTemplate("tabletLarge", "Three items side by side", 3, 0f, ALL_TYPES, false,
            listOf(Area(0f, 0f, 1f / 3, 1f, false, false, 0f, 0f, 1f, 1f / 3),
                    Area(1f / 3, 0f, 1f / 3, 1f, false, false, 0f, 1f / 3, 1f, 1f / 3),
                    Area(2f / 3, 0f, 1f / 3, 1f, false, false, 0f, 2f / 3, 1f, 1f / 3)))

    /** Two items on small tablets: two columns in landscape, two rows in portrait. */
    @JvmField
    val TABLET_SMALL = SectionPageTemplate("tabletSmall", "Two items side by side", 2, 0f, ALL_TYPES, false,
            listOf(Area(0f, 0f, 0.5f, 1f, false, false, 0f, 0f, 1f, 0.5f),
                    Area(0.5f, 0f, 0.5f, 1f, false, false, 0f, 0.5f, 1f, 0.5f)))

    /** One wide item on the top half and two items side by side below it. */
    @JvmField
    val THREE_UP_COVER = SectionPageTemplate("threeUpCover", "A cover item over two items", 3, 0f, ALL_TYPES, false,
            listOf(Area(0f, 0f, 1f, 0.5f, true, true),
                    Area(0f, 0.5f, 0.5f, 0.5f),
                    Area(0.5f, 0.5f, 0.5f, 0.5f)))

    /** Four items in a two by two grid. */
    @JvmField
    val FOUR_UP_GRID = SectionPageTemplate("fourUpGrid", "Four items in a grid", 4, 0f, ALL_TYPES, false,
            listOf(Area(0f, 0f, 0.5f, 0.5f),
                    Area(0.5f, 0f, 0.5f, 0.5f),
                    Area(0f, 0.5f, 0.5f, 0.5f),
                    Area(0.5f, 0.5f, 0.5f, 0.5f)))
}
