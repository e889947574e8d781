/*
 * Holds an optional frame, given as a list of floats, for a gallery layout.
 */
package flipboard.model

import flipboard.base.BaseModel

class GalleryCustomizations(val frame: List<Float>?): BaseModel()
