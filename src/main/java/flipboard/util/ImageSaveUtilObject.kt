package flipboard.util

import flipboard.model.FeedItem

/** Callers' name for the image-save check of ImageSaveUtil.kt. */
object ImageSaveUtil {
    @JvmStatic
    fun isImageSavable(item: FeedItem): Boolean = item.isImageSavable()
}
