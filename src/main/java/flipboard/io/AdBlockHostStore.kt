/*
 * Holds the current set of blocked host names and the ad-block logger.
 */
package flipboard.io

import flipboard.util.Logger2

object AdBlockHostStore {
    var blockedHosts = emptySet<String>()

    val logger = Logger2.getLogger("ad block")
}
