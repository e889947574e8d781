/*
 * Builds the HTTP and Retrofit clients that talk to the ad server, and sends ad queries,
 * impressions, clicks and metrics through them. Two lazily created FlintNetwork clients share one
 * OkHttp base and differ only in the interceptor that adds identity parameters; selectClient picks
 * between them by a fromBriefing flag. Each request passes the device-info interceptor first,
 * which also looks up the advertising ID and keeps it in shared mutable fields. It then passes the
 * identity interceptor, and last the tracking interceptor, which records the final URL. Optional
 * override lambdas, when set, replace the network call with their own observable, and a separate
 * cached OkHttp client fetches brand safety keys.
 */
package flipboard.service

import android.os.Build
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import flipboard.activities.SettingsFragment
import flipboard.base.JsonConverterFactory
import flipboard.base.JsonParser
import flipboard.model.BrandSafetyKeys
import flipboard.model.FlintObject
import flipboard.app.R
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.NetworkUtil
import flipboard.toolbox.subscribeIo
import flipboard.util.AutoplayVideoUtil
import flipboard.util.Logger2
import flipboard.util.ShareUtil
import okhttp3.Cache
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import rx.Observable
import rx.functions.Func1
import java.util.Locale

object AdNetworkClient {

    /**
     * Counts failed advertising ID lookups, and lookups stop once it reaches 3. Only a thrown
     * exception increments it, so a lookup that returns null info is tried again on the next
     * request.
     */
    @JvmStatic
    var advertisingIdRetries: Int = 0

    /**
     * Once a lookup stores an ID here, no further lookup is made and the value is sent with every
     * request that passes the device-info interceptor.
     */
    @JvmStatic
    var advertisingId: String? = null

    /**
     * Comes from the same lookup as advertisingId and is sent only alongside it.
     */
    @JvmStatic
    var limitAdTracking: Boolean = false

    /**
     * Read on each briefing request; a null provider or a null result leaves user_id off the URL.
     */
    @JvmStatic
    var userIdProvider: (() -> String?)? = null
        private set

    /**
     * Read the same way as userIdProvider, for the app_version parameter.
     */
    @JvmStatic
    var appVersionProvider: (() -> String?)? = null
        private set

    /**
     * When set and returning non-null, adQuery2 returns its observable instead of calling the ad
     * server.
     */
    private var adQueryOverride: (() -> Observable<FlintObject>?)? = null
    /**
     * adImpression2 calls this in place of the server and falls back to the server when it returns
     * null.
     */
    private var adImpressionOverride: ((String, String) -> Observable<FlintObject>?)? = null
    /**
     * Consulted by adClick2; a null return falls through to the client chosen by fromBriefing.
     */
    private var adClickOverride: ((String) -> Observable<FlintObject>?)? = null

    /**
     * Appends locale, device, model, udid and OS version to every request URL, adds the
     * advertising ID when known, and sets the User-Agent header.
     */
    private object DeviceInfoInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val url = chain.request().url().newBuilder()
            url.addQueryParameter("locale", Locale.getDefault().toString())
            url.addQueryParameter("device", FlipboardManager.instance.flapClient2.device)
            url.addQueryParameter("model", FlipboardManager.instance.flapClient2.model)
            url.addQueryParameter("udid", FlipboardManager.instance.udid)
            // Release and SDK level are joined by a slash, so release 10 on SDK 29 gives "10/29".
            url.addQueryParameter("os_version", Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT)
            // A stored preference wins; otherwise a boolean resource supplies the default, and the
            // parameter is sent only when the result is true.
            if (FlipboardManager.instance.preferences.getBoolean("disable_ad_budgeting", FlipboardManager.instance.resources.getBoolean(R.bool.pref_disable_ad_budgeting_default))) {
                url.addQueryParameter("disable_budgeting", "true")
            }
            // getAdvertisingIdInfo blocks, so the lookup runs on the request's own thread, and
            // only until an ID is stored or three exceptions have been counted.
            if(advertisingId == null && advertisingIdRetries < 3) {
                try {
                    val info = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.appContext)
                    if(info != null) {
                        advertisingId = info.id
                        limitAdTracking = info.isLimitAdTrackingEnabled
                    }
                } catch (ex: Exception) {
                    Logger2.main.warnException(ex)
                    advertisingIdRetries += 1
                }
            }
            // Both parameters are skipped together when no ID is known, for example after three
            // failed lookups.
            if (advertisingId != null) {
                url.addQueryParameter("advertising_id", advertisingId)
                url.addQueryParameter("limit_ad_tracking", limitAdTracking.toString())
            }
            val newUrl = url.build()
            val requestBuilder = chain.request().newBuilder().url(newUrl)
            // Only the first element of the pair is used; when it is null the request keeps
            // whatever User-Agent header it already had.
            val userAgent = DisplayUtil.getUserAgentPair(FlipboardManager.instance.appContext).first
            if (userAgent != null) {
                requestBuilder.header("User-Agent", ShareUtil.buildUserAgent(userAgent))
            }
            return chain.proceed(requestBuilder.build())
        }

    }

    @JvmStatic
    val deviceInfoInterceptor: Interceptor = DeviceInfoInterceptor

    /**
     * Wraps the briefing interceptor in a function so that BRIEFING_DATA_PROVIDER can obtain it
     * lazily.
     */
    private object BriefingDataProvider : () -> Interceptor {
        override fun invoke(): Interceptor {
            return BriefingDataInterceptor
        }

        /**
         * Marks the request as coming from an installed app and adds the briefing user ID, a fixed
         * ver string, the optional app version and a user_id_type naming the kind of token.
         */
        object BriefingDataInterceptor : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val url = chain.request().url().newBuilder()
                url.addQueryParameter("isFlipboardInstalled", "true")
                val userIdSource = userIdProvider
                if (userIdSource != null) {
                    val userId = userIdSource.invoke()
                    if (userId != null) {
                        url.addQueryParameter("user_id", userId)
                    }
                }
                url.addQueryParameter("ver", "0.73")
                val appVersionSource = appVersionProvider
                if (appVersionSource != null) {
                    val appVersion = appVersionSource.invoke()
                    if (appVersion != null) {
                        url.addQueryParameter("app_version", appVersion)
                    }
                }
                url.addQueryParameter("user_id_type", "flipboard_briefing_access_token")

                val newUrl = url.build()
                val request = chain.request().newBuilder().url(newUrl).build()
                return chain.proceed(request)
            }

        }
    }

    @JvmStatic
    val BRIEFING_DATA_PROVIDER: Interceptor by lazy { BriefingDataProvider.invoke() }

    /**
     * Records each request's full URL with crashInfo and passes the request on unchanged. Both
     * clients add it last, so the URL it records already carries every added query parameter.
     */
    private object TrackingInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            FlipboardManager.instance.crashInfo.trackNetworkUrl(request.url().toString())
            return chain.proceed(request)
        }
    }

    @JvmStatic
    val trackingInterceptor: Interceptor = TrackingInterceptor

    private object FlipboardDataProvider : () -> Interceptor {
        override fun invoke(): Interceptor {
            return FlipboardDataInterceptor
        }

        /**
         * Adds the signed-in user's ID and the client version, read directly from the manager
         * rather than from optional providers as the briefing interceptor does.
         */
        object FlipboardDataInterceptor : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val url = chain.request().url().newBuilder()
                url.addQueryParameter("user_id", FlipboardManager.instance.user.userId)
                url.addQueryParameter("ver", FlipboardManager.instance.flapClient2.version)
                val newUrl = url.build()
                val request = chain.request().newBuilder().url(newUrl).build()
                return chain.proceed(request)
            }
        }
    }

    @JvmStatic
    val FLIPBOARD_DATA_PROVIDER: Interceptor by lazy { FlipboardDataProvider.invoke() }

    /**
     * Shared by both ad clients; it sets up the RxJava call adapter, the given OkHttp client, the
     * ad server base URL and the JSON converter.
     */
    @JvmStatic
    fun createRetrofitBuilder(client: OkHttpClient): Retrofit.Builder {
        val retrofitBuilder = retrofit2.Retrofit.Builder()
        retrofitBuilder.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
        retrofitBuilder.client(client)
        // The adserver_baseurl preference overrides the settings default.
        var baseUrl = FlipboardManager.instance.preferences.getString("adserver_baseurl", SettingsFragment.getDefaultAdServerUrl())
        // Retrofit rejects a base URL that does not end in a slash, so a value ending in "/v1"
        // becomes "/v1/".
        if (!baseUrl.endsWith("/")) {
            baseUrl = "$baseUrl/"
        }
        retrofitBuilder.baseUrl(baseUrl)
        retrofitBuilder.addConverterFactory(JsonConverterFactory())
        return retrofitBuilder
    }

    private object BriefingClientProvider : () -> FlintNetwork {
        override fun invoke(): FlintNetwork {
            // newBuilder reuses the shared client's connection pool and settings. Interceptors run
            // in the order added, so the tracking interceptor sees the URL after both parameter
            // interceptors have rewritten it.
            val builder = FlipboardManager.instance.networkManager2.httpClient.newBuilder().apply {
                interceptors().add(deviceInfoInterceptor)
                interceptors().add(BRIEFING_DATA_PROVIDER)
                interceptors().add(trackingInterceptor)
            }.build()

            return createRetrofitBuilder(builder).build().create(FlintNetwork::class.java)
        }
    }

    /**
     * Built on the first selectClient(true) call.
     */
    private val briefingClient by lazy { BriefingClientProvider.invoke() }

    private object FlipboardClientProvider : () -> FlintNetwork {
        override fun invoke(): FlintNetwork {
            val builder = FlipboardManager.instance.networkManager2.httpClient.newBuilder().apply {
                interceptors().add(deviceInfoInterceptor)
                interceptors().add(FLIPBOARD_DATA_PROVIDER)
                interceptors().add(trackingInterceptor)
            }.build()

            return createRetrofitBuilder(builder).build().create(FlintNetwork::class.java)
        }
    }

    /**
     * Serves every query and impression, plus clicks and metrics whose fromBriefing is false.
     */
    private val flipboardClient by lazy { FlipboardClientProvider.invoke() }

    /**
     * Unlike the ad clients, this one adds no interceptors, only a disk cache.
     */
    private object BrandSafetyClientProvider : () -> OkHttpClient {
        override fun invoke(): OkHttpClient {
            val builder = FlipboardManager.instance.networkManager2.httpClient.newBuilder().apply {
                // Mode 0 is the private mode; getDir creates the directory if it is absent.
                val dirBrandSafetyKeys = FlipboardManager.instance.appContext.getDir("brand-safety-cache", 0)
                cache(Cache(dirBrandSafetyKeys, 10L * 1024 * 1024)) // allow network response to cache up to 10MB
            }

            return builder.build()
        }
    }

    /**
     * Built once, on first use.
     */
    val brandSafetyClient by lazy { BrandSafetyClientProvider.invoke() }

    /** The brand safety keys at [url], fetched (through the brand safety cache) on the I/O scheduler. */
    fun getBrandSafety(url: String): Observable<BrandSafetyKeys> =
            Observable.just(brandSafetyClient.newCall(Request.Builder().url(url).build()))
                    .subscribeIo()
                    .map(BrandSafetyKeysParser)

    /**
     * Executes the call synchronously on the thread that runs the map and parses the body as
     * BrandSafetyKeys. An exception from execute or parsing reaches the subscriber as an error.
     */
    object BrandSafetyKeysParser : Func1<Call, BrandSafetyKeys> {
        override fun call(call: Call): BrandSafetyKeys {
                return parseBrandSafetyKeys(call)
        }

        private fun parseBrandSafetyKeys(call: Call): BrandSafetyKeys {
            // use closes the response after parsing, even when parsing throws, which releases the
            // connection.
            return call.execute().use { response ->
                JsonParser.fromJson(response.body()?.byteStream(), BrandSafetyKeys::class.java)
            }
        }
    }

    /**
     * true selects the briefing client and false the other one.
     */
    private fun selectClient(fromBriefing: Boolean): FlintNetwork {
        return if (fromBriefing) briefingClient else flipboardClient
    }

    @JvmStatic
    fun adQuery2(
        sectionId: String,
        sectionSource: String?,
        migratedSectionIds: List<String>?,
        version: Int,
        adUnit: String?,
        adFormat: String?,
        adSeed: Long?,
        adPosition: Int?,
        pageId: String?,
        feedVersion: String?,
        refresh: Boolean?
    ): Observable<FlintObject> {
        // Both overrides are read from preferences on every call and passed through unchanged;
        // each is null when unset.
        val adOverride = FlipboardManager.instance.preferences.getString("ad_override", null)
        val orderOverride = FlipboardManager.instance.preferences.getString("order_override", null)
        // Sent as true or null, never as false.
        val frequencyCapDisabled = if (AdManager.isFrequencyCapDisabled()) true else null
        // null while autoplay is enabled, "never" otherwise.
        val autoplayVideoPolicy = if (AutoplayVideoUtil.isAutoplayEnabled()) null else "never"
        val networkInfo = NetworkUtil.getNetworkInfo(FlipboardManager.instance.appContext)
        val isWifi = NetworkUtil.isWifi(networkInfo)
        // Wi-Fi takes precedence, and a connection that is neither Wi-Fi nor mobile is reported as
        // "none".
        val isMobile = !isWifi && NetworkUtil.isMobile(networkInfo)
        val networkType = if(isWifi) "wifi" else if(isMobile) "mobile" else "none"
        // The subtype is taken only for mobile, so on Wi-Fi or with no connection it is 0.
        val networkSubtype = if ("mobile" == networkType) networkInfo.subtype else 0
        // The impression override is also told about the queried ad unit and format
        val impressionOverride = adImpressionOverride
        // The override is called only when unit, format and seed are all non-null, and adQuery2
        // discards its result.
        if (impressionOverride != null && adUnit != null && adFormat != null && adSeed != null) {
            impressionOverride.invoke(adUnit, adFormat)
        }
        // Queries always use the non-briefing client, whatever their origin.
        return adQueryOverride?.invoke() ?: selectClient(false).adQuery(
            sectionId,
            sectionSource,
            migratedSectionIds,
            version,
            adOverride,
            orderOverride,
            adUnit,
            adFormat,
            adSeed,
            adPosition,
            pageId,
            networkType,
            networkSubtype,
            feedVersion,
            frequencyCapDisabled,
            refresh,
            autoplayVideoPolicy
        )
    }

    @JvmStatic
    fun adImpression2(value: String, event: String, timestamp: Long) : Observable<FlintObject> {
        // Copying the field to a local means the null check and the call see the same value.
        val impressionOverride = adImpressionOverride
        return impressionOverride?.invoke(value, event)
            ?: selectClient(false).adImpression(value, event, timestamp)
    }

    @JvmStatic
    fun adClick2(value: String, timestamp: Long, fromBriefing: Boolean): Observable<FlintObject> {
        val clickOverride = adClickOverride
        val overridden = clickOverride?.invoke(value)
        return overridden ?: selectClient(fromBriefing).adClick(value, timestamp)
    }

    @JvmStatic
    fun adMetric2(
        metric: String,
        offset: Long,
        duration: Long,
        placementId: Int?,
        engagementCount: Int?,
        expandMode: Int?,
        fromBriefing: Boolean
    ): Observable<FlintObject> {
        // Metrics have no override and always go to the client chosen by fromBriefing.
        return selectClient(fromBriefing).adMetric(metric, offset, duration, placementId, engagementCount, expandMode)
    }
}
