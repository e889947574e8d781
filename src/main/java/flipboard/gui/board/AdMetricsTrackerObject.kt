package flipboard.gui.board

import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.Tracking

/** Callers' name for the ad metric trackers of AdMetricsTracker.kt. */
object AdMetricsTracker {
    @JvmStatic
    fun fireQuartileTrackers(position: Int, metricValues: AdMetricValues?, trackingList: List<Tracking>?,
            firedQuartileImpressions: BooleanArray, shouldSkipClientCacheQueueProcessing: Boolean, shouldParseResponse: Boolean) =
            flipboard.gui.board.fireQuartileTrackers(position, metricValues, trackingList, firedQuartileImpressions, shouldSkipClientCacheQueueProcessing, shouldParseResponse)

    @JvmStatic
    fun firePauseTrackers(metricValues: AdMetricValues?, ad: Ad?, trackingList: List<Tracking>?, shouldParseResponse: Boolean) =
            flipboard.gui.board.firePauseTrackers(metricValues, ad, trackingList, shouldParseResponse)

    @JvmStatic
    fun fireFullscreenTrackers(metricValues: AdMetricValues?, ad: Ad?, trackingList: List<Tracking>?) =
            flipboard.gui.board.fireFullscreenTrackers(metricValues, ad, trackingList)

    @JvmStatic
    fun fireRewindTrackers(metricValues: AdMetricValues?, ad: Ad?, shouldParseResponse: Boolean) =
            flipboard.gui.board.fireRewindTrackers(metricValues, ad, shouldParseResponse)
}
