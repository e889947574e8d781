/*
 * Reads media files, the click-through URL, tracking events and click tracking from the first
 * creative's Linear element of a Vast model, yielding null when any step is missing.
 */
@file:JvmName("VastKt")
package flipboard.video

import flipboard.model.MediaFile
import flipboard.model.Tracking
import flipboard.model.Vast

private var mediaType = "mp4"

val Vast?.mediaFiles: List<MediaFile>?
    get() = this?.ad?.creatives?.firstOrNull()?.Linear?.MediaFiles

fun List<MediaFile>?.selectWidestMediaFile(): MediaFile? {
    // Keeps files whose type contains mediaType, skipping null types, and returns the widest or
    // null.
    return this?.filter { it.type?.contains(mediaType) ?: false }?.maxBy { it.width }
}

fun Vast?.getClickThrough(): String? =
        this?.ad?.creatives?.firstOrNull()?.Linear?.VideoClicks?.clickThrough

fun Vast?.getTrackingEvents(): List<Tracking>? =
        this?.ad?.creatives?.firstOrNull()?.Linear?.TrackingEvents?.tracking

fun Vast?.getClickTracking(): List<String>? =
        this?.ad?.creatives?.firstOrNull()?.Linear?.VideoClicks?.clickTracking
