/*
 * Reports video ad playback events: quartile progress, pause, fullscreen and rewind each log an
 * impression through AdManager. Where a Tracking list is given, quartile, pause and fullscreen
 * events also fire the URLs of the first entry that has that event. fireUrls sends each URL as an
 * asynchronous request on the shared HTTP client. The public functions are @Synchronized top-level
 * functions, so they share one lock on the file's class. fireQuartileTrackers relies on the caller
 * keeping one BooleanArray per ad across calls to remember which quartiles already fired.
 */
@file:JvmName("AdMetricsTracker")

package flipboard.gui.board

import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.Tracking
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.util.CrashReports
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import flipboard.io.NetworkClient

/**
 * position is a playback percentage, and position / 25 maps it to quartile index 0 (start) through
 * 4 (complete), so firedQuartileImpressions needs at least five entries. The walk runs down from
 * the current index and stops at the first entry already fired, which fires every quartile that
 * was skipped. For example, at 60 with only index 0 fired, indices 2 and 1 fire.
 */
@Synchronized
fun fireQuartileTrackers(position: Int, metricValues: AdMetricValues?, trackingList: List<Tracking>?,
        firedQuartileImpressions: BooleanArray, shouldSkipClientCacheQueueProcessing: Boolean, shouldParseResponse: Boolean) {
    if (position !in 0..100) {
        CrashReports.reportWithInfo(IllegalStateException("Position percentage is wrong $position"), null)
        return
    }
    //fire each successive quartile that hasn't been fired
    (position / 25 downTo 0)
            .takeWhile { !firedQuartileImpressions[it] } //stop at first quartile that has been fired
            .forEach { index ->
                if (metricValues != null) {
                    // The quartile is marked fired only when metricValues is present, so with null
                    // values nothing is recorded and a later call walks the same indices again.
                    firedQuartileImpressions[index] = true
                    AdManager.logImpressionWithFlag(metricValues.getImpressionForPosition(index), null, false,
                            shouldSkipClientCacheQueueProcessing, shouldParseResponse)

                    if (trackingList != null) {
                        when (index) {
                            0 -> fireUrls(trackingList.firstOrNull({ it.start != null })?.start)
                            1 -> fireUrls(trackingList.firstOrNull { it.firstQuartile != null }?.firstQuartile)
                            2 -> fireUrls(trackingList.firstOrNull { it.midpoint != null }?.midpoint)
                            3 -> fireUrls(trackingList.firstOrNull { it.thirdQuartile != null }?.thirdQuartile)
                            4 -> fireUrls(trackingList.firstOrNull { it.complete != null }?.complete)
                        }
                    }
                }
            }
}

@Synchronized
fun firePauseTrackers(metricValues: AdMetricValues?, ad: Ad?, trackingList: List<Tracking>?, shouldParseResponse: Boolean) {
    AdManager.logImpression(metricValues?.pause, ad, true, shouldParseResponse)
    fireUrls(trackingList?.firstOrNull { it.pause != null }?.pause)
}

@Synchronized
fun fireFullscreenTrackers(metricValues: AdMetricValues?, ad: Ad?, trackingList: List<Tracking>?) {
    AdManager.logImpression(metricValues?.tap_to_expand, ad, true, false)
    fireUrls(trackingList?.firstOrNull { it.fullscreen != null }?.fullscreen)
}

@Synchronized
fun fireRewindTrackers(metricValues: AdMetricValues?, ad: Ad?, shouldParseResponse: Boolean) {
    AdManager.logImpression(metricValues?.rewind, ad, true, shouldParseResponse)
}

private fun fireUrls(urls: List<String>?) {
    urls?.forEach { url ->
        FlipboardManager.instance.networkManager2.httpClient.newCall(
                NetworkClient.defaultRequestBuilder().url(url).build()
        ).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // Closing the response releases its connection; the body is never read.
                response.close()
            }
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }
        })
    }
}
