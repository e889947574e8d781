/*
 * Wraps a creative that holds an optional Linear element, which may be null.
 */
package flipboard.model

import flipboard.base.BaseModel

class Creative(val Linear: Linear?) : BaseModel()
