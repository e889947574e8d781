/*
 * Describes one page layout; getAreas picks the portrait or landscape list, then each Area gives
 * its own portrait or landscape position, so callers should pass the same portrait flag to both.
 */
package flipboard.model

import flipboard.base.BaseModel

/**
 * A page layout of a section feed: how many items it holds, the kinds of item it suits (types)
 * and where each item goes (areas, given as fractions of the page).
 */
class SectionPageTemplate(
        val name: String,
        val description: String?,
        val numberOfItems: Int,
        /** At most how often the template may be used: 0.25 means once every four pages; 0 means no limit. */
        val maxFrequency: Float,
        val types: List<String>,
        /** Whether the page shows a list of tweets. */
        val tweetList: Boolean,
        /** The areas in landscape, and in portrait when there is no portrait list. */
        val areas: List<Area>,
        private val portraitAreas: List<Area>? = null
) : BaseModel() {

    /**
     * Portrait falls back to areas when no portrait list was given, so a template built without
     * portraitAreas uses one list for both orientations.
     */
    fun getAreas(portrait: Boolean): List<Area> = if (portrait && portraitAreas != null) portraitAreas else areas

    /**
     * Whether the template may lay out a section's first page: the sections of the nytimes and ft
     * services (namespace) open on a page of several items, other sections on any template.
     */
    fun isAllowedAsFirstPage(namespace: Boolean): Boolean = !namespace || numberOfItems > 1

    /**
     * Where one item goes, as fractions of the page width and height, for landscape and (when it
     * differs) portrait.
     */
    class Area @JvmOverloads constructor(
            val x: Float,
            val y: Float,
            val width: Float,
            val height: Float,
            val fullBleedPortrait: Boolean = false,
            val fullBleedLandscape: Boolean = false,
            private val portraitX: Float = x,
            private val portraitY: Float = y,
            private val portraitWidth: Float = width,
            private val portraitHeight: Float = height
    ) : BaseModel() {

        fun getX(portrait: Boolean): Float = if (portrait) portraitX else x

        fun getY(portrait: Boolean): Float = if (portrait) portraitY else y

        /**
         * A fraction, so multiplying by the page width gives pixels: 0.5 on a 1080-pixel page is
         * 540.
         */
        fun getWidth(portrait: Boolean): Float = if (portrait) portraitWidth else width

        fun getHeight(portrait: Boolean): Float = if (portrait) portraitHeight else height
    }
}
