/*
 * A sealed base for an image's crop inputs: its source size, an optional focus point, a still
 * flag, dominant colors, and per-size cache keys.
 */
package flipboard.util

import android.graphics.PointF

sealed class CropSpec {
    abstract fun getOriginalWidth(): Int
    abstract fun getOriginalHeight(): Int
    abstract fun getFocusPoint(): PointF?
    abstract fun isStillImage(): Boolean
    abstract fun getDominantColors(): IntArray
    abstract fun getCacheKey(width: Int, height: Int): String?
    abstract fun getOriginalUrl(): String?
}
