/*
 * Tracks connectivity, metering, WiFi, foreground state and the user's mobile data setting, and
 * builds the shared OkHttp client. The client's first interceptor answers with a 503 while the app
 * is in the background and no background request is counted. A connectivity broadcast receiver
 * registered in init, along with enterForeground and enterBackground, feeds updateState, which
 * emits NetworkAvailable or NetworkUnavailable on networkStateSubject whenever a tracked flag
 * changes; setting mobileDataSetting persists the value and emits in the same way.
 * BackgroundRequestTransformer raises backgroundRequestCount while an observable runs, which lets
 * its requests pass the pause interceptor, and openResponseStream unwraps gzip or deflate bodies.
 */
package flipboard.io

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import rx.functions.Action0
import rx.Observable
import flipboard.toolbox.ForegroundTracker
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.events.BufferedSubject
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import java.io.IOException
import java.io.InputStream
import java.util.Random
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

/**
 * Manages network state (connectivity, mobile data setting, foreground/background)
 * and the shared HTTP client.
 */
class NetworkClient(
        private val sharedPrefs: SharedPreferences,
        val log: (String) -> Unit,
        interceptors: List<Interceptor>,
        networkInterceptors: List<Interceptor>,
        context: Context
) {

    /**
     * True if a network connection is available.
     */
    var connected: Boolean = true

    /**
     * True if the connection is metered.
     */
    private var metered = false

    /**
     * True if we are connected to WiFi.
     */
    private var onWifi = false

    /**
     * The number of background HTTP network requests.  This increments for every network request which is marked
     * as a background request whether or not the network is actually considered available.
     */
    val backgroundRequestCount = AtomicInteger()

    /**
     * Emits the network state whenever it changes.
     */
    val networkStateSubject = BufferedSubject<NetworkState>()

    /**
     * True while the app is in the background; requests are then paused unless a background request is running.
     */
    var inBackground = !ForegroundTracker.isInForeground()

    /** While true, nothing is fetched in the background (files are not refetched or retried). */
    @JvmField var offlineMode = false

    /**
     * Only a changed value is written: null removes the preference, and anything else stores it.
     * The state is emitted again because isDataAllowed depends on this value. Init calls this
     * setter while the field is still null, so the stored or default value is always written and
     * emitted once at startup.
     */
    var mobileDataSetting: String? = null
        set(value) {
            if (field != value) {
                field = value
                if (value == null) {
                    sharedPrefs.edit().remove(PREFERENCE_NAME).apply()
                } else {
                    sharedPrefs.edit().putString(PREFERENCE_NAME, value).apply()
                }
                networkStateSubject.emit(if (isNetworkUsable()) NetworkAvailable(isOnWifi()) else NetworkUnavailable())
            }
        }

    /**
     * The pause interceptor is inserted at index 0, ahead of every caller-supplied interceptor, so
     * a paused request never reaches them or the network.
     */
    @JvmField val httpClient: OkHttpClient = OkHttpClient.Builder().apply {
        cookieJar(CookieStore())
        interceptors().add(0, Interceptor { chain ->
            val backgroundRequestCount = backgroundRequestCount.get()
            val request = chain.request()
            if (inBackground) {
                log("Background request count is $backgroundRequestCount (${request.url()})")
                if (inBackground && backgroundRequestCount <= 0) {
                    // A synthetic 503 is returned instead of calling proceed, so callers see an
                    // HTTP failure rather than an exception.
                    val responseBuilder = Response.Builder()
                            .code(503)
                            .protocol(Protocol.HTTP_2)
                            .message("Our network is paused")
                            .body(ResponseBody.create(null, "Our network is paused"))
                            .request(chain.request())
                    return@Interceptor responseBuilder.build()
                }
            }
            chain.proceed(request)
        })
        interceptors().addAll(interceptors)
        networkInterceptors().addAll(networkInterceptors)
    }.build()

    private val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    init {
        mobileDataSetting = sharedPrefs.getString(PREFERENCE_NAME, ONDEMAND_VIDEO_ONLY_MODE)

        val intentFilter = IntentFilter()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        // Each connectivity broadcast recomputes connected and WiFi from the active network and
        // keeps the current background flag. If the service lookup throws, the state falls back to
        // connected and not on WiFi.
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                    val connectivityManager: ConnectivityManager? = try {
                        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }

                    if (connectivityManager != null) {
                        // Metered is stored directly and is not compared in updateState, so a
                        // change in metering alone emits no new state.
                        metered = connectivityManager.isActiveNetworkMetered
                        val activeNetworkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
                        updateState(activeNetworkInfo != null, inBackground, activeNetworkInfo != null && activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI)
                    } else {
                        updateState(true, inBackground, false)
                    }
                }
            }
        }, intentFilter)
    }

    /**
     * Returns true if connected and mobile data use isn't disabled (always true on WiFi).
     */
    fun isDataAllowed(): Boolean {
        // A null setting counts as allowed, as do ondemand and ondemand_video_only; only the exact
        // DISABLED_MODE string blocks mobile data.
        return connected && (onWifi || DISABLED_MODE != mobileDataSetting)
    }

    /** True when connected but the mobile data setting holds requests back until WiFi. */
    fun shouldWaitForWifi(): Boolean = connected && !isDataAllowed()

    fun isOnWifi(): Boolean {
        return connected && onWifi
    }

    fun isConnected(): Boolean = connected
    fun isMetered(): Boolean = metered

    fun <T> trackBackgroundRequest(requestType: String): Observable.Transformer<T, T> = BackgroundRequestTransformer(requestType)

    /**
     * This is the value emitted on each state change: data must be allowed and the app must be in
     * the foreground.
     */
    fun isNetworkUsable(): Boolean = isDataAllowed() && !inBackground

    /**
     * True only for connected mobile data with the exact ondemand setting; ondemand_video_only
     * does not match.
     */
    fun isOnDemandOnMobile(): Boolean {
        return isDataAllowed() && !isOnWifi() && ONDEMAND_MODE == mobileDataSetting
    }

    val networkType: String
        get() {
            // Checks run in order: no data, then WiFi, then the telephony type; any mobile type
            // not listed below reports "unknown".
            return when {
                !isDataAllowed() -> "none"
                isOnWifi() -> "wifi"
                else -> {
                    when (telephonyManager.networkType) {
                        TelephonyManager.NETWORK_TYPE_1xRTT -> "1xRTT"
                        TelephonyManager.NETWORK_TYPE_CDMA -> "cdma"
                        TelephonyManager.NETWORK_TYPE_EDGE -> "edge"
                        TelephonyManager.NETWORK_TYPE_EHRPD -> "ehrpd"
                        TelephonyManager.NETWORK_TYPE_EVDO_0 -> "evdo_0"
                        TelephonyManager.NETWORK_TYPE_EVDO_A -> "evdo_a"
                        TelephonyManager.NETWORK_TYPE_EVDO_B -> "evdo_b"
                        TelephonyManager.NETWORK_TYPE_GPRS -> "gprs"
                        TelephonyManager.NETWORK_TYPE_HSDPA -> "hsdpa"
                        TelephonyManager.NETWORK_TYPE_HSPA -> "hspa"
                        TelephonyManager.NETWORK_TYPE_HSPAP -> "hspap"
                        TelephonyManager.NETWORK_TYPE_HSUPA -> "hudpa"
                        TelephonyManager.NETWORK_TYPE_IDEN -> "iden"
                        TelephonyManager.NETWORK_TYPE_LTE -> "lte"
                        TelephonyManager.NETWORK_TYPE_UMTS -> "umts"
                        else -> "unknown"
                    }
                }
            }

        }

    /**
     * Keeps connectivity and WiFi as last seen and flips only the background flag, which emits a
     * new state if the flag changed.
     */
    fun enterForeground() {
        updateState(connected, false, onWifi)
    }

    /**
     * Example: on WiFi in the foreground, this makes isNetworkUsable false and emits
     * NetworkUnavailable.
     */
    fun enterBackground() {
        updateState(connected, true, onWifi)
    }

    /**
     * Synchronized so the compare, the three assignments and the emit run together across
     * updateState callers; a call that changes none of the three flags emits nothing.
     */
    @Synchronized
    fun updateState(connected: Boolean, inBackground: Boolean, onWifi: Boolean) {
        if (this.connected != connected || this.inBackground != inBackground || this.onWifi != onWifi) {
            this.connected = connected
            this.inBackground = inBackground
            this.onWifi = onWifi
            networkStateSubject.emit(if (isNetworkUsable()) NetworkAvailable(isOnWifi()) else NetworkUnavailable())
        }
    }

    fun logWebRequest(url: String) {
        // URLs under the beacon prefix are left out of the log; every other URL is passed to log.
        if (!url.startsWith("https://beacon.example/")) {
            log("web request: $url")
        }
    }

    /**
     * defer creates a fresh ended flag for each subscription, so each subscriber is counted once
     * and released once, even though both doOnTerminate and doOnUnsubscribe call end.
     */
    inner class BackgroundRequestTransformer<T>(private val requestType: String) : Observable.Transformer<T, T> {

        override fun call(observable: Observable<T>): Observable<T> {
            return Observable.defer<T> {
                val ended = AtomicBoolean()
                val end = Action0 {
                    // compareAndSet lets only the first of terminate or unsubscribe decrement;
                    // without it, a completed request would be released twice and the count would
                    // fall below the number still running.
                    if (ended.compareAndSet(false, true)) {
                        val backgroundCount = backgroundRequestCount.decrementAndGet()
                        log("Ending background request, count is $backgroundCount ($requestType)")
                    }
                }
                observable.doOnSubscribe(Action0 {
                    // Counted on subscribe and released once on terminate or unsubscribe, which lets
                    // the pause interceptor pass requests while the count stays above zero.
                    val backgroundCount = backgroundRequestCount.addAndGet(1)
                    log("Starting background request, count is $backgroundCount ($requestType)")
                }).doOnTerminate(end).doOnUnsubscribe(end)
            }
        }

    }

    /**
     * Random job id: "a-" followed by 8 characters from [jobIdAlphabet].
     */
    private val random = Random()
    private val jobIdAlphabet = "abcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * Synchronized around the shared Random; the result is always 10 characters, which matches the
     * builder's capacity.
     */
    @Synchronized
    fun generateJobId(): String {
        val stringBuilder = StringBuilder(10).apply {
            append("a-")
            for (i in 0 until 8) {
                append(jobIdAlphabet[random.nextInt(jobIdAlphabet.length)])
            }
        }
        return stringBuilder.toString()
    }

    @Throws(IOException::class)
    fun openResponseStream(response: Response?): InputStream {
        // This is only a warning: the trace is printed and the call carries on, even on the UI
        // thread.
        if (DisplayUtil.isOnUiThread()) {
            IOException("warning: opening connection on UI thread").printStackTrace()
        }
        // A null response or body is raised as an IOException, so callers handle it like any other
        // read failure.
        if (response == null) {
            throw IOException("null response")
        }
        val responseBody = response.body() ?: throw IOException("null response entity")
        log("request input " + response.request().url())
        // Check for gzip
        var responseStream: InputStream = responseBody.byteStream()
        // Only an exact, case-sensitive "gzip" or "deflate" is unwrapped; any other value, such as
        // "br" or "gzip, deflate", throws, while a missing header returns the raw stream.
        val contentEncoding = response.header("Content-Encoding")
        if (contentEncoding != null) {
            if ("gzip" == contentEncoding) {
                responseStream = GZIPInputStream(responseStream)
            } else if ("deflate" == contentEncoding) {
                responseStream = InflaterInputStream(responseStream)
            } else {
                throw IOException("unknown content encoding: $contentEncoding")
            }
        }
        return responseStream
    }

    /**
     * The mode strings are the values mobileDataSetting is compared against;
     * ONDEMAND_VIDEO_ONLY_MODE is the default when nothing is stored.
     */
    companion object {
        const val ENABLED_MODE = "enabled"
        const val ONDEMAND_MODE = "ondemand"
        const val ONDEMAND_VIDEO_ONLY_MODE = "ondemand_video_only"
        const val DISABLED_MODE = "disabled"

        val PREFERENCE_NAME = "mobile_data"

        /**
         * Null when the response is null or lacks the FL-JOB-ID header.
         */
        fun getJobId(response: Response?): String? = response?.header("FL-JOB-ID")

        /**
         * Setting Accept-Encoding by hand stops OkHttp from decompressing transparently, which is
         * why openResponseStream checks Content-Encoding itself.
         */
        @JvmStatic fun defaultRequestBuilder(): Request.Builder {
            return Request.Builder().apply {
                header("Accept-Encoding", "gzip, deflate")
            }
        }
    }
}
