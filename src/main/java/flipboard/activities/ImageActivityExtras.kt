/*
 * Holds a request code and intent extra key strings shared by callers.
 */
package flipboard.activities

object ImageActivityExtras {
    val requestCode = 33

    val imageUrlExtra = "extra_image_url"

    val sourceUrlExtra = "extra_source_url"

    val imageRectExtra = "extra_image_rect"

    val backgroundColorExtra = "extra_background_color"
}
