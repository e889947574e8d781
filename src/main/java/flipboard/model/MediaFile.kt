/*
 * Holds a nullable type and uri, with width and height defaulting to zero.
 */
package flipboard.model

import flipboard.base.BaseModel

class MediaFile(val type: String?,
                val uri: String?,
                val width: Int = 0,
                val height: Int = 0) : BaseModel() {
}
