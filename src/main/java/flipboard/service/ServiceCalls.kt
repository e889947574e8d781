package flipboard.service

import flipboard.io.NetworkClient
import flipboard.model.FeedItem
import flipboard.util.AppRatingPrefs
import okhttp3.OkHttpClient

/*
 * The spellings this package uses for members of FeedItem and NetworkClient, each reading the
 * member those classes declare under another name.
 */

val FeedItem.itemActivityId: String? get() = getItemActivityId()

/** True while a network connection is up. */
fun NetworkClient.reachable(): Boolean = connected

/** True when connected but the mobile data setting holds requests back until WiFi. */
fun NetworkClient.shouldWaitForWifi(): Boolean = connected && !isDataAllowed()

val NetworkClient.client: OkHttpClient get() = httpClient
val NetworkClient.okHttpClient: OkHttpClient get() = httpClient

/** A fresh job id for a request. */
val NetworkClient.jobId: String get() = generateJobId()

val AppRatingPrefs.isHappyUser: Boolean get() = isHappyUser()
