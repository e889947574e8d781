package flipboard.util

import android.graphics.PointF

/**
 * Being sealed, CropSpec can only be extended in this file, so a when over it can list every
 * subtype.
 */
sealed class CropSpec {
    abstract open val width: Int
    abstract open val height: Int
    abstract open val focus: PointF
    abstract val focused: Boolean
    abstract val sourceSize: IntArray
    abstract fun getScaledSize(width: Int, height: Int): String
    abstract fun getCacheKey(): String
}
