@file:JvmName("VastKt")
package flipboard.video

import flipboard.model.MediaFile
import flipboard.model.Tracking
import flipboard.model.Vast

private var mediaType = "mp4"

/**
 * Only the first creative's linear media files are read; any null link in the chain yields null.
 */
val Vast?.mediaFiles: List<MediaFile>?
    get() = this?.ad?.creatives?.firstOrNull()?.Linear?.MediaFiles

fun List<MediaFile>?.selectWidestMediaFile(): MediaFile? {
    // Keeps files whose type contains "mp4", then takes the widest; returns null when none match
    // or the list is null.
    return this?.filter { it.type?.contains(mediaType) ?: false }?.maxBy { it.width }
}

val Vast?.clickThrough: String?
    get() = this?.ad?.creatives?.firstOrNull()?.Linear?.VideoClicks?.clickThrough

val Vast?.trackingEvents: List<Tracking>?
    get() = this?.ad?.creatives?.firstOrNull()?.Linear?.TrackingEvents?.tracking

val Vast?.clickTracking: List<String>?
    get() = this?.ad?.creatives?.firstOrNull()?.Linear?.VideoClicks?.clickTracking
