/*
 * Shared state for throttling Facebook ad requests, plus the fallback DFP image size.
 */
package flipboard.util

object AdSettings {
    var lastRequestTime: Long = 0
    val throttleIntervalMs: Long = 10000
    val adSize = "300x600"
}
