/*
 * Groups nullable media files, tracking events and video clicks into one BaseModel.
 */
package flipboard.model

import flipboard.base.BaseModel

class Linear(
        val MediaFiles: List<MediaFile>?,
        val TrackingEvents: TrackingEvents?,
        val VideoClicks: VideoClicks?) : BaseModel()
