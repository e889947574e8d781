/*
 * Pairs a possibly null list of TOC sections with a version number.
 */
package flipboard.io

import flipboard.base.BaseModel
import flipboard.model.TocSection

class FavoritesWithVersion(
    val value: List<TocSection>?,

    val version: Int
) : BaseModel()
