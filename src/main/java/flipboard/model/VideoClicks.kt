package flipboard.model

import com.google.gson.annotations.SerializedName
import flipboard.base.BaseModel

/**
 * Where a tap on a VAST video leads, and the URLs to call when it is tapped.
 */
class VideoClicks(
        @SerializedName("ClickThrough") val clickThrough: String?,
        @SerializedName("ClickTracking") val clickTracking: List<String>?) : BaseModel()
