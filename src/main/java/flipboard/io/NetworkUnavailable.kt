/*
 * Emitted when data is not allowed or the app is in the background.
 */
package flipboard.io

class NetworkUnavailable : NetworkState()
