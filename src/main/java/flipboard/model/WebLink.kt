package flipboard.model

import flipboard.base.BaseModel

/**
 * A titled web link a service offers in its menu.
 */
class WebLink(val title: String, val url: String) : BaseModel()
