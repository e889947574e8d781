package flipboard.model

import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.Drawable
import flipboard.base.BaseModel
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.HashUtil

/**
 * Instances of this class represent images, and are suitable for JSON serialization/deserialization.
 * Mostly, they just store urls for small, medium, and large versions of the image.
 */
class Image : BaseModel {
    /**
     * Pixel caps for the small, medium and large tiers, and a ceiling on the density a requested
     * area must be filled at; screens denser than 210 ppi still only need 210 pixels per inch.
     */
    companion object {
        private val MAXIMUM_REQUIRED_PPI = 210.0f
        private val MAXIMUM_IMAGE_DIMENSION_LARGE = 1024
        private val MAXIMUM_IMAGE_DIMENSION_MEDIUM = 500
        private val MAXIMUM_IMAGE_DIMENSION_SMALL = 240
    }

    /**
     * URLs are fixed at construction; sortedAvailableImages reads them once and caches the result,
     * so making them mutable would leave that list stale.
     */
    val smallURL: String?
    val mediumURL: String?
    val largeURL: String?
    val xlargeURL: String?
    val videoURL: String?
    val thumbnailURL: String?

    var original_width: Int = 0
    var original_height: Int = 0
    var original_hints: String? = null
    var original_features: String? = null

    var attribution: String? = null

    var canSaveImage: Boolean = true
    /**
     * Transient fields are runtime caches or display state and are left out of JSON serialization.
     */
    @Transient
    var drawable: Drawable? = null

    @Transient
    private var parsedFocus: PointF? = null
    @Transient
    private var scaledDimensionsCalculated = false
    /**
     * -1 means not yet computed; initScaledDimensions overwrites all six before any comparison
     * reads them.
     */
    @Transient
    private var smallWidth = -1
    @Transient
    private var smallHeight = -1
    @Transient
    private var mediumWidth = -1
    @Transient
    private var mediumHeight = -1
    @Transient
    private var largeWidth = -1
    @Transient
    private var largeHeight = -1

    constructor(smallURL: String? = null, mediumURL: String? = null, largeURL: String? = null, xlargeURL: String? = null,
                thumbnailURL: String? = null, videoURL: String? = null) {
        this.smallURL = smallURL
        this.mediumURL = mediumURL
        this.largeURL = largeURL
        this.xlargeURL = xlargeURL
        this.thumbnailURL = thumbnailURL
        this.videoURL = videoURL
    }

    constructor() : this(null, null, null, null, null, null)

    fun hasValidDimensions(): Boolean {
        return original_width > 0 && original_height > 0
    }

    fun getNumPixels(): Int {
        return original_width * original_height
    }

    /**
     * set when the image's hints mark it as a graphic
     */
    val isGraphic: Boolean
        get() = original_hints?.contains("graphic") ?: false

    /**
     * set when the image should show all its pixels
     */
    fun noCrop(): Boolean {
        return original_hints?.contains("nocrop") ?: false
    }

    /**
     * set when the image's hints mark it as a still
     */
    val isStill: Boolean
        get() = original_hints?.contains("still") ?: false

    /**
     * True when the image can be shown full bleed (in full or in partial), false if it should be shown isolated
     */
    fun canShowFullBleed(): Boolean {
        val hints = original_hints
        // Absent hints count as full-bleed capable; any of the three blocking hints rules it out.
        return hints == null || (!hints.contains("graphic") && !hints.contains("tiny") && !hints.contains("nocrop"))
    }

    val focus: PointF? get() {
        val hints = original_hints
        if (parsedFocus == null && hints != null) {
            // Parse the focus hint
            val index = hints.indexOf("focus-", 0, false)
            if (index >= 0) {
                try {
                    val prefixLen = "focus-".length
                    // If no second dash exists, secondDash is -1 and substring throws
                    // StringIndexOutOfBoundsException, which is caught below and leaves the
                    // focus unset.
                    val secondDash = hints.indexOf('-', index + prefixLen)
                    var comma = hints.indexOf(',', secondDash + 1)
                    if (comma < 0) {
                        comma = hints.length
                    }
                    val fx = Integer.parseInt(hints.substring(index + prefixLen, secondDash))
                    val fy = Integer.parseInt(hints.substring(secondDash + 1, comma))
                    // Stored as fractions of the original size, for example focus-300-100 on a
                    // 600x400 image gives (0.5, 0.25).
                    parsedFocus = PointF(fx.toFloat() / original_width, fy.toFloat() / original_height)
                } catch (e: NumberFormatException) {
                    // Leave the focus unset
                } catch (e: StringIndexOutOfBoundsException) {
                    // Leave the focus unset
                }

            }
        }
        // A failed parse leaves focus null, so the next call parses again.
        return parsedFocus
    }

    /**
     * Whether this is a valid image: it has a usable URL or a drawable.
     */
    val isValid: Boolean
        get() = hasValidUrl() || drawable != null

    /**
     * Whether this is a valid image with some usable URL.
     */
    fun hasValidUrl(): Boolean {
        return sortedAvailableImages.isNotEmpty()
    }

    /**
     * Get the URL of the smallest available size.
     */
    fun getSmallestAvailableUrl(): String? = sortedAvailableImages.firstOrNull()?.first

    /**
     * Get the largest size available.
     */
    private fun largestAvailableSize(): Size = sortedAvailableImages.lastOrNull()?.second ?: Size.NA

    /**
     * Get the URL of the largest available size, or null if no size is available.
     *

     * @return String representation of the URL.
     */
    fun getLargestAvailableUrl(): String? = sortedAvailableImages.lastOrNull()?.first

    /**
     * Whether the largest available version is larger than the small image.
     */
    fun canShowOnCover(): Boolean {
        return largestAvailableSize() > Size.S
    }

    /**
     * The medium URL, falling back to the large and then the small one.
     */
    val image: String?
        get() = mediumURL ?: largeURL ?: smallURL

    /**
     * Declaration order is size order; canShowOnCover compares by ordinal, so reordering changes
     * its result.
     */
    enum class Size {
        NA,
        S,
        M,
        L,
        XL
    }

    val isLandscape: Boolean
        get() = aspectRatio() >= 1.6f

    fun aspectRatio(): Float {
        return if (original_width > 0 && original_height > 0) {
            1.0f * original_width / original_height
        } else 0.0f

    }

    private fun isSizeLargeEnough(size: Size, width: Int, height: Int): Boolean {
        if (!scaledDimensionsCalculated) {
            // We compute the scaled sizes only once and only when they
            // are actually needed.
            initScaledDimensions()
        }
        val xdpi = DisplayUtil.displayMetrics.xdpi
        val ydpi = DisplayUtil.displayMetrics.ydpi
        // Scales the requested pixels to the capped density, for example 1000 px on a 420 dpi
        // screen needs 1000 * 210 / 420 = 500 px.
        val minimumHeight = (Math.min(MAXIMUM_REQUIRED_PPI, ydpi) * (height / ydpi)).toInt()
        val minimumWidth = (Math.min(MAXIMUM_REQUIRED_PPI, xdpi) * (width / xdpi)).toInt()
        return when (size) {
            Image.Size.S -> smallWidth >= minimumWidth && smallHeight >= minimumHeight
            Image.Size.M -> mediumWidth >= minimumWidth && mediumHeight >= minimumHeight
            Image.Size.L -> largeWidth >= minimumWidth && largeHeight >= minimumHeight
            else -> true
        }
    }

    /**
     * Assumes positive original dimensions; with zero the ratios become infinite and each tier
     * keeps the original size of 0.
     */
    private fun initScaledDimensions() {
        // Need to convert the dimensions into ratios, compare them and select
        // the smallest scaling ratio.
        var min = Math.min(MAXIMUM_IMAGE_DIMENSION_SMALL / original_width.toFloat(), MAXIMUM_IMAGE_DIMENSION_SMALL / original_height.toFloat())
        if (min >= 1.0f) {
            // The original image is smaller than the specified maximum size.
            // We take that as the small size so we don't end up scaling the
            // image up and any sizes larger than ours will be larger as well.
            smallWidth = original_width
            smallHeight = original_height
        } else {
            // Adding 0.5 before truncating rounds to the nearest pixel.
            smallWidth = (original_width * min + 0.5f).toInt()
            smallHeight = (original_height * min + 0.5f).toInt()
        }

        min = Math.min(MAXIMUM_IMAGE_DIMENSION_MEDIUM / original_width.toFloat(), MAXIMUM_IMAGE_DIMENSION_MEDIUM / original_height.toFloat())
        if (min >= 1.0f) {
            mediumWidth = original_width
            mediumHeight = original_height
        } else {
            mediumWidth = (original_width * min + 0.5f).toInt()
            mediumHeight = (original_height * min + 0.5f).toInt()
        }

        min = Math.min(MAXIMUM_IMAGE_DIMENSION_LARGE / original_width.toFloat(), MAXIMUM_IMAGE_DIMENSION_LARGE / original_height.toFloat())
        if (min >= 1.0f) {
            largeWidth = original_width
            largeHeight = original_height
        } else {
            largeWidth = (original_width * min + 0.5f).toInt()
            largeHeight = (original_height * min + 0.5f).toInt()
        }

        scaledDimensionsCalculated = true
    }

    @delegate:Transient
    private val sortedAvailableImages: List<Pair<String, Size>> by lazy {
        // Blank or null URLs are dropped, so their tiers are never offered.
        fun String?.takeIfHasValue() = takeIf { it.isNullOrBlank() == false }
        fun urlAndSize(url: String?, size: Size) = url.takeIfHasValue()?.let { s -> Pair(s, size) }
        // Kept in ascending size order; first and last rely on this for smallest and largest.
        listOfNotNull(
            urlAndSize(smallURL, Size.S),
            urlAndSize(mediumURL, Size.M),
            urlAndSize(largeURL, Size.L),
            urlAndSize(xlargeURL, Size.XL)
        )
    }

    /**
     * Returns the smallest tier that covers the requested area, or the largest available URL when
     * none does.
     */
    fun getBestFitUrl(width: Int, height: Int) = sortedAvailableImages.find {
        isSizeLargeEnough(it.second, width, height)
    }?.first ?: getLargestAvailableUrl()

    fun getSmallestUrl(): String? {
        return getSmallestAvailableUrl()
    }

    val urls: List<String>
        get() {
            return sortedAvailableImages.map { it.first }
        }

    /**
     * Dominant colors (if any) as integers extracted from this image's hints.
     */
    @delegate:Transient
    val dominantColors: IntArray by lazy {
        val hints = original_hints
        // Only the first domcolor entry is read, ending at the next comma;
        // "domcolor-ff0000-00ff00" gives two colors.
        val start = hints?.indexOf("domcolor-") ?: -1
        if (hints != null && start >= 0) {
            var end = hints.indexOf(",", start)
            if (end == -1) {
                end = hints.length
            }
            hints.substring(start + "domcolor-".length, end).split("-".toRegex()).dropLastWhile { it.isEmpty() }.map {
                // Color.parseColor throws IllegalArgumentException on a malformed value and
                // nothing here catches it.
                Color.parseColor("#" + it)
            }.toIntArray()
        } else {
            IntArray(0)
        }
    }

    /**
     * videoURL, canSaveImage and transient state are not compared; hashCode uses the same fields,
     * keeping the two consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as Image

        if (original_height != other.original_height) return false
        if (original_width != other.original_width) return false
        if (attribution != other.attribution) return false
        if (largeURL != other.largeURL) return false
        if (mediumURL != other.mediumURL) return false
        if (original_features != other.original_features) return false
        if (original_hints != other.original_hints) return false
        if (smallURL != other.smallURL) return false
        if (thumbnailURL != other.thumbnailURL) return false
        if (xlargeURL != other.xlargeURL) return false

        return true
    }

    override fun hashCode(): Int {
        return HashUtil.hash(
            smallURL?.hashCode() ?: 0,
            mediumURL?.hashCode() ?: 0,
            largeURL?.hashCode() ?: 0,
            xlargeURL?.hashCode() ?: 0,
            thumbnailURL?.hashCode() ?: 0,
            original_hints?.hashCode() ?: 0,
            original_features?.hashCode() ?: 0,
            attribution?.hashCode() ?: 0,
            original_width,
            original_height)
    }
}
