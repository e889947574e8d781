/*
 * Holds a list of TocSection results, which is empty when none is given.
 */
package flipboard.model

import flipboard.base.BaseModel

class BoardsResponse(val results: List<TocSection> = listOf()) : BaseModel()
