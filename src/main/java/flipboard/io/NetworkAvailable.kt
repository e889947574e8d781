package flipboard.io

/**
 * Network is usable: connected, data allowed and in the foreground.
 */
data class NetworkAvailable(
        /**
         * True if we are on WiFi
         */
        val isWifi: Boolean
) : NetworkState()
