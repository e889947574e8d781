/*
 * Pairs an optional companion ad with an index that marks where it is placed relative to a
 * carousel.
 */
package flipboard.model

import flipboard.base.BaseModel

class CompanionAds(val companion_ad: Ad?) : BaseModel() {
    // Positive stored values are one higher than the returned index
    var index: Int = 0
        get() = if (field > 0) field - 1 else field
        private set

    /**
     * Only -2 and -1 count as outside, so a stored -3 (the last carousel item) returns false.
     */
    fun isOutsideCarousel() = index == INDEX_BEFORE_PROMOTED_ITEM || index == INDEX_AFTER_PROMOTED_ITEM

    companion object {
        @JvmField var INDEX_LAST_CAROUSEL_ITEM = -3
        @JvmField var INDEX_BEFORE_PROMOTED_ITEM = -2
        @JvmField var INDEX_AFTER_PROMOTED_ITEM = -1
    }
}
