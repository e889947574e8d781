package flipboard.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF

class FocusCropTransformation(
        private val width: Int, private val height: Int, private val focus: PointF
) : com.squareup.picasso.Transformation {

    override fun key(): String {
        return "${width}x${height}-focus-$focus"
    }

    override fun transform(bitmap: Bitmap): Bitmap {
        // A zero target size would divide by zero in the scale below, so it is rejected up front.
        if (width == 0 || height == 0) {
            throw IllegalArgumentException("width or height should not be zero!")
        }
        val scaledWidth: Int
        val scaledHeight: Int
        if (bitmap.width > width && bitmap.height > height) {
            scaledWidth = width
            scaledHeight = height
        } else {
            // Source not larger than the target: shrink the target size, keeping its aspect ratio
            val scaleFactor = Math.max(
                    width.toFloat() / bitmap.width.toFloat(), height.toFloat() / bitmap.height
            )
            scaledWidth = (width.toFloat() / scaleFactor).toInt()
            scaledHeight = (height.toFloat() / scaleFactor).toInt()
        }

        val widthScale = scaledWidth.toFloat() / bitmap.width.toFloat()
        val heightScale = scaledHeight.toFloat() / bitmap.height.toFloat()

        // A nonpositive size is reported but not thrown; the check below then returns the source
        // unchanged.
        if (scaledWidth <= 0 || scaledHeight <= 0) {
            val error = IllegalStateException("Bad size in focused cropping")
            CrashReports.reportWithInfo(error, "Key: ${key()}, scaled size: ${scaledWidth}x$scaledHeight. Source size: ${bitmap.width}x${bitmap.height}")
        }

        // Equal scales mean the aspect ratio already matches, so no crop is needed and the source
        // is returned as is.
        if (widthScale == heightScale || scaledWidth <= 0 || scaledHeight <= 0) {
            return bitmap
        }

        // Fall back to RGB_565 when the source has no config
        val config = bitmap.config
        val b = Bitmap.createBitmap(scaledWidth, scaledHeight, config ?: Bitmap.Config.RGB_565)
        val canvas = Canvas(b)

        // Scale the source to cover the target, then offset it towards the focus point
        val scale = Math.max(widthScale, heightScale)

        var offsetX = 0f
        var offsetY = 0f
        var histogramWidth = scaledWidth.toFloat()
        var histogramHeight = scaledHeight.toFloat()
        // Only the axis with spare length after scaling is offset; the other axis fills the target
        // exactly.
        if (widthScale < heightScale) {
            histogramWidth = bitmap.width * scale
            val focusOffsetFromLeft = focus.x * histogramWidth
            offsetX = when {
                // Example: scaled width 300, target width 100, focus.x 0.5 gives focus at 150 and
                // offset 50 - 150 = -100, centring the focus.
                focusOffsetFromLeft <= scaledWidth / 2 -> {
                    // Cannot move enough offset to the right, focus at left most
                    0f
                }
                histogramWidth - focusOffsetFromLeft <= scaledWidth / 2 -> {
                    // Cannot move enough offset to the left, focus at right most
                    scaledWidth - histogramWidth
                }
                else -> scaledWidth / 2 - focusOffsetFromLeft
            }
        } else {
            histogramHeight = bitmap.height * scale
            val focusOffsetFromTop = focus.y * histogramHeight
            offsetY = when {
                focusOffsetFromTop <= scaledHeight / 2 -> {
                    // Cannot move enough offset to the down, focus at top most
                    0f
                }
                histogramHeight - focusOffsetFromTop <= scaledHeight / 2 -> {
                    // Cannot move enough offset to the up, focus at bottom most
                    scaledHeight - histogramHeight
                }
                else -> scaledHeight / 2 - focusOffsetFromTop
            }
        }
        val drawRect = RectF(offsetX, offsetY, offsetX + histogramWidth, offsetY + histogramHeight)
        canvas.drawBitmap(bitmap, null, drawRect, null)
        // The source is recycled once drawn, so callers must not use it after a cropped bitmap is
        // returned.
        bitmap.recycle()
        return b
    }

}
