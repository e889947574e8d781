/*
 * Holds one pickable source's display data and its mutable selection flag.
 */
package flipboard.sources

import flipboard.model.Image

class SourceItem(val remoteId: String, internal val title: String, internal val subtitle: String?, internal val image: Image?, internal val isDimmed: Boolean, var selected: Boolean = false)
