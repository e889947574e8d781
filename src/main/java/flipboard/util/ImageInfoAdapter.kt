/*
 * Adapts a flipboard Image to the CropSpec getters. Each value except the cache key is read from
 * the image once, when the adapter is built, and later calls return those stored values.
 */
package flipboard.util

import android.graphics.PointF

import flipboard.model.Image

class ImageInfoAdapter(private val image: Image) : CropSpec() {
    private val largestUrl = image.getLargestAvailableUrl()
    private val originalWidth = image.original_width
    private val originalHeight = image.original_height
    private val dominantColors = image.dominantColors
    private val focus = image.focus
    private val still = image.isStill

    override fun getOriginalUrl(): String? = largestUrl

    override fun getOriginalWidth(): Int = originalWidth

    override fun getOriginalHeight(): Int = originalHeight

    override fun getDominantColors(): IntArray = dominantColors

    override fun getFocusPoint(): PointF? = focus

    override fun isStillImage(): Boolean = still

    /**
     * The cache key is not stored: it asks the image for its best-fit URL for the requested size
     * on every call, so different sizes can give different keys.
     */
    override fun getCacheKey(width: Int, height: Int): String? = image.getBestFitUrl(width, height)
}
