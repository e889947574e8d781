package flipboard.util

import android.graphics.PointF

/**
 * Being sealed, CropSpec can only be extended in this file, so a when over it can list every
 * subtype.
 */
sealed class CropSpec {
    abstract fun getWidth(): Int
    abstract fun getHeight(): Int
    abstract fun getFocus(): PointF?
    abstract fun isFocused(): Boolean
    abstract fun getSourceSize(): IntArray
    abstract fun getScaledSize(width: Int, height: Int): String?
    abstract fun getCacheKey(): String?
}
