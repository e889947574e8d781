/*
 * Groups the render hints for one item: silent autoplay (true by default), page span, overlays,
 * gallery layout, gallery text, and click-out button text and URLs. Only overlays and
 * galleryLayout can be reassigned after construction.
 */
package flipboard.model

import flipboard.base.BaseModel

class CustomizationsRenderHints(
    val autoplayWithoutSound: Boolean = true,
    val multipageSpan: Int,
    var overlays: List<OverlayCustomizations>?,
    val galleryLayoutBoxIndex: Int,
    val galleryTitle: String?,
    val galleryId: String?,
    var galleryLayout: List<GalleryCustomizations>?,
    val galleryDescription: String?,
    val galleryClickOutButtonText: String?,
    val galleryClickOutButtonURL: String?,
    val clickOutButtonText: String?,
    val clickOutButtonURL: String?) : BaseModel()
