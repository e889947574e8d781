package flipboard.util

import android.graphics.PointF

import flipboard.model.Image

/**
 * Width, height, URL, colors, focus and the still flag are read once, when the adapter is built.
 */
class ImageInfoAdapter(private val image: Image) : CropSpec() {
    private val largestUrl = image.largestAvailableUrl
    private val originalWidth = image.original_width
    private val originalHeight = image.original_height
    private val dominantColors = image.getDominantColors()
    private val focus = image.focus
    private val still = image.isStill

    override fun getCacheKey(): String? = largestUrl

    override fun getWidth(): Int = originalWidth

    override fun getHeight(): Int = originalHeight

    override fun getSourceSize(): IntArray = dominantColors

    override fun getFocus(): PointF? = focus

    override fun isFocused(): Boolean = still

    /**
     * This is the only value read from the image on every call, so it reflects the image's current
     * state.
     */
    override fun getScaledSize(width: Int, height: Int): String? = image.getBestFitUrl(width, height)
}
