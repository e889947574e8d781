/*
 * Models a VAST document: Vast holds one Ad, which lists its creatives and impression URLs; the
 * SerializedName keys match the VAST element names.
 */
package flipboard.model

import com.google.gson.annotations.SerializedName
import flipboard.base.BaseModel

/**
 * A VAST video ad: its creatives, each with the media files, click-through and tracking URLs
 * of the video.
 */
class Vast(@SerializedName("Ad") val ad: Ad?) : BaseModel() {

    class Ad(
            @SerializedName("Creatives") val creatives: List<Creative>?,
            /** URLs to call when the ad is shown. */
            @SerializedName("Impression") val impression: List<String>?) : BaseModel()
}
