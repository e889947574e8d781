/*
 * Supplies the app's values, JSON persistence and upload hooks to the UsageManager base. Init
 * publishes the companion instance, sets a session id, schedules a daily timer to renew it, and
 * calls networkBecameAvailable whenever the network becomes available. Most properties read
 * FlipboardManager or its preferences on every access; only appVersion is built once and cached.
 * startingUpload and finishedUpload bracket uploads by adjusting the shared background request
 * counter.
 */
package flipboard.perf

import android.content.Context
import android.telephony.TelephonyManager
import flipboard.experiments.ExperimentLogger
import flipboard.io.NetworkAvailable
import flipboard.io.NetworkState
import flipboard.base.JsonSerializationWrapper
import flipboard.base.toList
import flipboard.service.FlipboardManager
import flipboard.service.ConfigLoader
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageManager
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import okhttp3.OkHttpClient

/**
 * App-specific implementation of UsageManager.
 */
class FlipboardUsageManager(appContext: Context, httpClient: OkHttpClient) : UsageManager(appContext, httpClient) {
    private var sessionId: String? = null
    private val appVersion by lazy { UsageManager.constructAppVersionString(if (FlipboardManager.instance.isBriefingPlus) "2.9.4" else "4.1.10", if (FlipboardManager.instance.isBriefingPlus) 620 else 4331, false, false) }

    override fun getSessionId(): String? {
        return sessionId
    }

    init {
        // The companion's instance is lateinit, so reading it before any object is constructed
        // throws UninitializedPropertyAccessException.
        instance = this
        val calendar = Calendar.getInstance()
        // time up to the start of the next minute
        val timeIntoTheDay = calendar.get(Calendar.HOUR_OF_DAY) * 3600 * 1000L + calendar.get(Calendar.MINUTE) * 60 * 1000L + 60 * 1000L
        // Seconds are ignored. At 10:30, timeIntoTheDay = 36,000,000 + 1,800,000 + 60,000 =
        // 37,860,000 ms, so delay = 48,540,000 ms (13 h 29 min) and the first run lands at
        // midnight to within a minute; at 23:59 the delay is 0.
        val delay = 86400 * 1000L - timeIntoTheDay
        // refresh the session id once a day, around midnight
        Timer("usage").schedule(object : TimerTask() {
            override fun run() {
                refreshSessionId()
            }
        }, delay, 86400 * 1000L)
        refreshSessionId()
        FlipboardManager.instance.networkManager2.networkStateSubject.events().filter { networkState: NetworkState? -> networkState is NetworkAvailable }
                .subscribe { networkBecameAvailable() }
    }

    /**
     * Every call, timer runs included, adds one to both launchCount and currentVersionLaunchCount;
     * apply() writes them asynchronously, and the id uses the new launch count.
     */
    fun refreshSessionId() {
        val preferences = FlipboardManager.instance.preferences
        val launchCount = preferences.getInt("launchCount", 0)
        val currentVersionLaunchCount = preferences.getInt("currentVersionLaunchCount", 0)
        preferences.edit().putInt("launchCount", launchCount + 1).putInt("currentVersionLaunchCount", currentVersionLaunchCount + 1).apply()
        val calendar = Calendar.getInstance()
        // year, day of year and launch count, each cut to its last digits
        sessionId = StringFormatter.format("%02d-%03d-%02d", calendar[Calendar.YEAR] % 100, calendar[Calendar.DAY_OF_YEAR], (launchCount + 1) % 100)
    }

    override fun startingUpload() {
        // Must pair with finishedUpload so backgroundRequestCount returns to its prior value after
        // each upload.
        FlipboardManager.instance.networkManager2.backgroundRequestCount.incrementAndGet()
    }

    override fun finishedUpload() {
        FlipboardManager.instance.networkManager2.backgroundRequestCount.decrementAndGet()
    }

    override fun serialize(usageEvent: Any): String {
        return JsonSerializationWrapper.toJson(usageEvent)
    }

    override fun serialize(usageEvent: Any, outputStream: OutputStream) {
        JsonSerializationWrapper.writeJson(usageEvent, outputStream)
    }

    override fun readValues(inputStream: InputStream): List<UsageEvent> {
        val wrapper = JsonSerializationWrapper.readWrapper(inputStream, UsageEvent::class.java)
        return wrapper.toList()
    }

    override val productType: UsageEvent.ProductType
        get() {
            return if (FlipboardManager.instance.isBriefingPlus) UsageEvent.ProductType.briefing_plus else UsageEvent.ProductType.android
        }

    override val udid: String
        get() {
            // Requires udid to be set; !! throws NullPointerException when it is null.
            return FlipboardManager.instance.udid!!
        }
    override val userId: Long
        get() = FlipboardManager.instance.user.userId.toLong()

    override val version: String get() {
        return appVersion
    }

    override val appMode: String
        get() {
            return FlipboardManager.instance.appMode
        }

    override val activatedVersion: String
        get() {
            return FlipboardManager.instance.bundleName ?: ""
        }

    override val runningExperiments: String
        get() {
            return ExperimentLogger.getExperiments()
        }

    override val isChina: Boolean
        get() {
            return false
        }

    override val fromBriefing: Boolean?
        get() {
            val preferences = FlipboardManager.instance.preferences
            // Yields true or null, never false, so an unset or false preference leaves the field
            // null.
            return if (preferences.getBoolean(FlipboardManager.PREF_FROM_BRIEFING, false)) true else null
        }

    override val referringCampaign: String?
        get() {
            val preferences = FlipboardManager.instance.preferences
            return preferences.getString(FlipboardManager.PREF_REFERRING_CAMPAIGN, null)
        }

    override val contentGuideEdition: String?
        get() {
            val currentEdition = FlipboardManager.instance.currentEdition
            if (currentEdition != null) {
                val locale = currentEdition.locale
                if (locale != null) {
                    return locale
                }
            }
            val preferences = FlipboardManager.instance.preferences
            return preferences.getString("content_guide_locale", null)
        }

    override fun getUsageUrl(): String {
        // Throws NullPointerException when no config is loaded, since getConfig() is forced with
        // !!.
        return ConfigLoader.getConfig()!!.UsageV2Host
    }

    override val networkOperatorName: String?
        get() = (FlipboardManager.instance.appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkOperatorName

    override val network: String
        get() = FlipboardManager.instance.networkManager2.networkType

    companion object {
        lateinit var instance: FlipboardUsageManager
    }

}
