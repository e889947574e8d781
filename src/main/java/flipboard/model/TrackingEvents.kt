package flipboard.model

import com.google.gson.annotations.SerializedName
import flipboard.base.BaseModel

/**
 * The tracking URLs of a VAST linear ad.
 */
class TrackingEvents(@SerializedName("Tracking") val tracking: List<Tracking>?) : BaseModel()
