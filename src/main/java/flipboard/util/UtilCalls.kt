package flipboard.util

import android.graphics.PointF
import android.graphics.Rect
import android.view.View
import flipboard.gui.FLMediaView
import flipboard.gui.FlipComposeView
import flipboard.io.NetworkClient
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import flipboard.model.Image
import okhttp3.MediaType
import flipboard.model.Ad
import flipboard.service.Account
import flipboard.service.AdNetworkClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.subscribeIo
import okhttp3.OkHttpClient
import okhttp3.Request

/*
 * The spellings this package uses for members of CropSpec, Image, DownloadCache, FLMediaView,
 * NetworkClient and FeedItem, each reading the member those classes declare under another name.
 */

/** The image an image request is made from: its sized urls, original size, colors and focus. */
typealias ImageSource = CropSpec

typealias FocusPointTransformation = FocusCropTransformation

/** The url of the image's best fit for the size, which is also its cache key. */
fun CropSpec.getCacheKey(width: Int, height: Int): String? = getScaledSize(width, height)
fun CropSpec.getOriginalUrl(): String? = getCacheKey()
fun CropSpec.getOriginalWidth(): Int = getWidth()
fun CropSpec.getOriginalHeight(): Int = getHeight()
fun CropSpec.getDominantColors(): IntArray = getSourceSize()
fun CropSpec.getFocusPoint(): PointF? = getFocus()
fun CropSpec.isStillImage(): Boolean = isFocused()

val Image.largestAvailableUrl: String? get() = getLargestAvailableUrl()
fun Image.getDominantColors(): IntArray = dominantColors
val Image.focus: PointF? get() = getFocus()

/** True when the url is in the client's cache (a cache-only request succeeds). */
fun DownloadCache.isCached(url: String, client: OkHttpClient): Boolean = isReachable(url, client)
fun DownloadCache.fetchBytes(url: String, client: OkHttpClient): rx.Observable<android.util.Pair<ByteArray, String>> = observeBytes(url, client)
fun DownloadCache.fetchBytesWithMime(url: String, client: OkHttpClient): android.util.Pair<ByteArray, MediaType>? = getBytesAndMediaType(url, client)

fun FLMediaView.setImageDimensions(width: Int, height: Int) = setOriginalSize(width, height)

/** True when the view is shown and part of it is inside the window. */
fun View.isVisibleOnScreen(): Boolean = isShown && getGlobalVisibleRect(Rect())

/** True on mobile data in the on-demand mode, where images load only when tapped. */
fun NetworkClient.shouldLoadImagesOnDemand(): Boolean = isOnDemandOnMobile()

val FeedItem.flipboardSocialActivityId: String? get() = getFlipboardSocialActivityId()

fun FeedItem.isVideoAd(): Boolean = isVideoAd
fun FeedItem.isMraidAd(): Boolean = isMraidAd

var FeedItem.isCanShareLink: Boolean
    get() = canShareLink
    set(value) { canShareLink = value }
var FeedItem.isCanShare: Boolean
    get() = canShare
    set(value) { canShare = value }
var FeedItem.isCanLike: Boolean
    get() = canLike
    set(value) { canLike = value }
var FeedItem.isCanReply: Boolean
    get() = canReply
    set(value) { canReply = value }

/** The brand safety keys at [url], fetched (through the brand safety cache) on the I/O scheduler. */
fun AdNetworkClient.getBrandSafety(url: String): rx.Observable<BrandSafetyKeys> =
        rx.Observable.just(brandSafetyClient.newCall(Request.Builder().url(url).build()))
                .subscribeIo()
                .map(AdNetworkClient.BrandSafetyKeysParser)

/** True while a network connection is up. */
val NetworkClient.isOnline: Boolean get() = connected

fun FeedItem.getFlintAd(): Ad? = flintAd

val Section.isBlocked: Boolean get() = isBlocked()

/** Marks the section as changed now, so the next save writes its items. */
fun Section.markUpdated() {
    timestamp = System.currentTimeMillis()
    needsSave = true
}

fun FlipboardManager.postToMain(runnable: Runnable) = post(runnable)

/** The key an account is counted under: its service and its id there. */
fun Account.getAccountKey(): String = service + ":" + accountId

val FlipComposeView.view: View get() = contentView
