/*
 * Runs the app's one-time core setup from a ContentProvider's onCreate, which Android calls before
 * the Application's onCreate, so shared services exist before any other component runs. The
 * provider itself serves no data: query, getType and insert return null, and delete and update
 * return 0. The companion's initialize builds the FlipboardManager, then fills it in a fixed order
 * from preferences, the locale override, screen and heap checks, version bookkeeping and device
 * identifiers. After that it starts the Rx subscriptions and registers the broadcast receiver. A
 * static flag, checked inside the synchronized method and set only as its last step, makes later
 * calls return at once.
 */
package flipboard.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.webkit.WebView
import com.facebook.FacebookSdk
import com.flipboard.a.c_2
import rx.functions.Func0
import flipboard.activities.SettingsFragment
import flipboard.app.flipping.Usage
import flipboard.service.ConfigLoader
import flipboard.firstrun.ExperimentGroups
import flipboard.fcm.FcmRegistrar
import flipboard.base.JsonParser
import flipboard.model.TocSection
import flipboard.model.UserState
import flipboard.service.FlipboardManager
import flipboard.service.globalSharedPrefs
import flipboard.service.firstLaunchObservable
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.ForegroundTracker
import flipboard.toolbox.HashUtil
import flipboard.toolbox.StringUtil
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.withSchedulers
import flipboard.perf.FlipboardUsageManager
import flipboard.util.Logger2
import flipboard.util.ResourceIds
import flipboard.util.ResourceIds2
import flipboard.widget.FlipboardWidgetManager
import rx.Observable
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * A [ContentProvider] used to initialize the app very early in the app lifecycle.
 */
class CoreInitializer : ContentProvider() {

    /**
     * The system attaches the context before calling onCreate, so context is non-null here, and
     * returning true reports that the provider loaded.
     */
    override fun onCreate(): Boolean {
        initialize(context!!)
        return true
    }

    override fun query(uri: Uri, strings: Array<String>?, s: String?, strings1: Array<String>?, s1: String?): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, contentValues: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, s: String?, strings: Array<String>?): Int {
        return 0
    }

    override fun update(uri: Uri, contentValues: ContentValues?, s: String?, strings:
    Array<String>?): Int {
        return 0
    }

    companion object {

        /**
         * Shared by the provider's onCreate and any direct caller of initialize, so only the first
         * completed run does the setup.
         */
        private var initialized: Boolean = false

        @JvmStatic
        fun isInitialized(): Boolean {
            return initialized
        }

        /**
         * Public, so calling this before initialize makes initialize skip every setup step.
         */
        @JvmStatic
        fun markInitialized() {
            initialized = true
        }

        /**
         * Initialize core services.
         */
        @JvmStatic
        @Synchronized
        fun initialize(context: Context) {
            // @Synchronized on a companion function locks the companion object, so a concurrent
            // caller waits and then finds the flag already set.
            if (!isInitialized()) {
                // Using the application context keeps the manager and SDKs from holding on to a
                // shorter-lived context that another caller might pass.
                val appContext = context.applicationContext

                com.google.firebase.FirebaseApp.initializeApp(appContext)
                Logger2.init(appContext)
                JsonParser.registerTypes(TocSection::class.java, UserState.Data::class.java, UserState.MutedAuthor::class.java)

                // Handler() binds to the current thread's looper, so this is expected to run on
                // the main thread, as a provider's onCreate does.
                val manager = FlipboardManager(appContext, Handler(), Thread.currentThread())

                // The returned subscription is not kept, so foreground changes reach the manager
                // for the life of the process.
                ForegroundTracker.subject.subscribe(FlipboardManager.ForegroundListener(manager))
                FacebookSdk.sdkInitialize(manager.appContext)

                Logger2.observeLogSize()

                val globalPrefs = globalSharedPrefs
                if (!globalPrefs.contains(FlipboardManager.storeKey) && "store" != "internal" && "store" != "store") {
                    val store = StringUtil.orDefault(manager.installer, "store")
                    globalPrefs.edit().putString(FlipboardManager.storeKey, store).apply()
                    manager.bundleName = null
                }

                // For example "pt_BR" splits at the underscore into language "pt" and country
                // "BR", while a bare "de" becomes "de_DE" with offset 2, giving "de" and "DE".
                var locale = globalSharedPrefs.getString("locale_override", null)
                if (locale != null) {
                    Logger2.main.warn("overriding locale: %s", locale)
                    var offset = locale.indexOf('_')
                    // a bare language code is expanded to "language_LANGUAGE"
                    if (offset < 0) {
                        offset = locale.length
                        locale = locale + "_" + locale.uppercase()
                    }
                    val language = locale.substring(0, offset)
                    val country = locale.substring(offset + 1)
                    val newLocale = Locale(language, country)
                    // Both the JVM default and the resources' configuration are changed, so
                    // Locale.getDefault() and resource lookups agree.
                    Locale.setDefault(newLocale)
                    val config = Configuration()
                    config.locale = newLocale
                    manager.appContext.resources.updateConfiguration(config, manager.appContext.resources.displayMetrics)
                }

                globalSharedPrefs.edit().putInt("analytics_tracker", 0).apply()

                manager.upgradePreferences(globalSharedPrefs)

                manager.applyFontLocale()

                // DelayedStart is posted to run 10 seconds (10000 ms) later, not now.
                if (manager.delayedStart) {
                    manager.postDelayed(10000L, FlipboardManager.DelayedStart(manager))
                }

                if ("store" == "play-beta") {
                    globalSharedPrefs.edit().putBoolean("was_ever_external_beta", true).apply()
                }

                // Masking screenLayout keeps only its size bits, and only the SMALL size class
                // marks the screen unsupported.
                val screenSize = manager.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK

                if (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                    Logger2.main.warn("screen size too small")
                    manager.supportsScreen = false
                }

                // 32 * 1024 * 1024 is 32 MiB; a 24 MiB heap logs "24 mB" and clears
                // supportsScreen, and nothing here sets it back to true.
                if (Runtime.getRuntime().maxMemory() < 32 * 1024 * 1024) {
                    Logger2.main.warn("heap size too small: %d mB", Runtime.getRuntime().maxMemory() / (1024 * 1024))
                    manager.supportsScreen = false
                }

                manager.applyFontScale()

                // A stored 0 means the time was never recorded, so the first launch's timestamp is
                // written once and kept after that.
                if (globalSharedPrefs.getLong("firstLaunchTime", 0) == 0L) {
                    globalSharedPrefs.edit().putLong("firstLaunchTime", System.currentTimeMillis()).apply()
                }

                val displayMetrics = manager.resources.displayMetrics
                manager.screenWidth = displayMetrics.widthPixels
                manager.screenHeight = displayMetrics.heightPixels

                val buildConfigVersion = manager.versionName
                // On a version change the launch count restarts at 1, and a stored
                // app_version_value is removed only when the running version parses higher, so a
                // downgrade keeps it.
                if (buildConfigVersion != globalSharedPrefs.getString("lastLaunchedVersion", null)) {
                    manager.preferences.edit()
                            .putString("lastLaunchedVersion", buildConfigVersion)
                            .putInt("currentVersionLaunchCount", 1)
                            .apply()

                    if (FlipboardManager.parseVersionCode(buildConfigVersion) > FlipboardManager.parseVersionCode(manager.preferences.getString("app_version_value", SettingsFragment.appVersion))) {
                        manager.preferences.edit().remove("app_version_value").apply()
                    }
                }

                // A fixed suffix is appended to versionName, so update_alert_count resets whenever
                // this combined string differs from the one stored last.
                val buildConfigMinorVersion = manager.versionName + ".4331"

                if (buildConfigMinorVersion != globalSharedPrefs.getString("lastLaunchedMinorVersion", null)) {
                    manager.preferences.edit()
                            .putInt("update_alert_count", 0)
                            .putString("lastLaunchedMinorVersion", buildConfigMinorVersion)
                            .apply()
                }

                // enableSlowWholeDocumentDraw exists from API 21 and must be called before any
                // WebView is created; an exception from it is only printed.
                if (Build.VERSION.SDK_INT >= 21) {
                    try {
                        WebView.enableSlowWholeDocumentDraw()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

                c_2.setJsonSerializer(FlipboardManager.JsonSerializerFactory())
                manager.launchReady = true
                Usage.listener = FlipboardManager.UsageListener
                ConfigLoader.getConfig()
                val webService = manager.flapClient2
                // ErrorListener is the only action given to subscribe, so it receives each item
                // after FirstLaunchListener and ProgressListener have seen it.
                webService.client.firstLaunchObservable().doOnNext(FlipboardManager.FirstLaunchListener(manager)).doOnNext(FlipboardManager.ProgressListener).subscribe(FlipboardManager.ErrorListener(manager))

                val preferences = manager.uidPreferences
                manager.udid = preferences.getString("udid", null)
                // The random default is not written back in this method, so it is only a fallback
                // for this run.
                manager.tuuid = preferences.getString("tuuid", UUID.randomUUID().toString())
                // a known invalid udid is regenerated from the device id
                if (manager.udid != null && manager.udid == "41e29575c7361b2924f701502ca6d932b45b9e51") {
                    manager.udid = HashUtil.hash(DisplayUtil.getAndroidId(manager.appContext.applicationContext))
                    preferences.edit().putString("udid", manager.udid).apply()
                    Logger2.main.warn("invalid udid detected, resetting to %s", manager.udid)
                    com.crashlytics.android.Crashlytics.log("Invalid udid")
                }

                // A missing udid is derived from the hashed Android ID but, unlike the reset
                // above, is not saved to preferences here.
                if (manager.udid == null) {
                    manager.udid = HashUtil.hash(DisplayUtil.getAndroidId(manager.appContext.applicationContext))
                }

                com.crashlytics.android.Crashlytics.setString("udid", manager.udid)

                DisplayUtil.displayMetrics = manager.appContext.resources.displayMetrics

                manager.watchFile("dynamicStrings.json", FlipboardManager.DynamicStringsCallback(manager))

                // The first tick arrives after one minute, then one per minute; the subscription
                // is not kept, so PeriodicTask runs for the life of the process.
                Observable.interval(1, TimeUnit.MINUTES).subscribe(FlipboardManager.PeriodicTask(manager))
                // An empty Observable completes at once, so DoneListener runs exactly once, on
                // whatever schedulers withSchedulers applies.
                Observable.empty<Any>().withSchedulers().doOnCompleted(FlipboardManager.DoneListener(manager)).subscribe()

                val localeReceiver = FlipboardManager.LocaleReceiver(manager)
                val localeFilter = IntentFilter()
                localeFilter.addAction(Intent.ACTION_LOCALE_CHANGED)
                manager.appContext.registerReceiver(localeReceiver, localeFilter)

                val foregroundFilter = IntentFilter(Intent.ACTION_SCREEN_ON)
                foregroundFilter.addAction(Intent.ACTION_SCREEN_OFF)
                foregroundFilter.addAction(Intent.ACTION_USER_PRESENT)

                // The count is the sum of both resource ID tables' sizes and is computed only
                // while it is still 0.
                if (manager.resourceIdCount == 0) {
                    manager.resourceIdCount = ResourceIds2.helpshiftResourceIds.size
                    manager.resourceIdCount += ResourceIds.resourceIds.size
                }

                // When no variant is selected, Usage.unloadFlippingBitmaps keeps whatever value it
                // already had.
                val mediaCacheManager = ExperimentGroups.selectVariant()
                if (mediaCacheManager != null) {
                    Usage.unloadFlippingBitmaps = mediaCacheManager.unloadFlippingBitmaps
                }

                // Each config emission is passed to ConfigSettingsListener, and the subscription
                // is kept for the life of the process.
                ConfigLoader.getConfigSubject().events().doOnNext(FlipboardManager.ConfigSettingsListener(manager)).subscribe()

                FcmRegistrar.registerWithFlap(manager.user)

                // Initialize usage manager
                FlipboardUsageManager(appContext, FlipboardManager.instance.networkManager2.httpClient)
                // The supplier reads FlipboardUsageManager.instance on each call, not the object
                // built on the line above.
                UsageEvent.getUsageManager = Func0 { FlipboardUsageManager.instance }

                FlipboardWidgetManager(appContext)

                // Reached only when every step above returns normally, so an exception leaves the
                // flag false and a later call runs the whole sequence again.
                markInitialized()
            }
        }
    }
}
