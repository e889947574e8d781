package flipboard.video

import flipboard.model.Tracking
import flipboard.model.Vast

/* The function spellings Kotlin callers import for the VAST properties of VastKt.kt. */

fun Vast?.getTrackingEvents(): List<Tracking>? = trackingEvents

fun Vast?.getClickThrough(): String? = clickThrough

fun Vast?.getClickTracking(): List<String>? = clickTracking
