/*
 * Sealed root of the states NetworkClient emits: NetworkAvailable or NetworkUnavailable.
 */
package flipboard.io

sealed class NetworkState
