package flipboard.service

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.reflect.TypeToken
import flipboard.app.BuildConfig
import flipboard.app.R
import flipboard.base.JsonParser
import flipboard.io.NetworkClient
import flipboard.io.RequestLog
import flipboard.model.CommentaryResult
import flipboard.model.ConfigEdition
import flipboard.model.ConfigService
import flipboard.model.ConfigSetting
import flipboard.model.CrashInfo
import flipboard.model.FeedItem
import flipboard.model.UserInfo
import flipboard.toolbox.EventListener
import flipboard.toolbox.Notifier
import flipboard.toolbox.ForegroundTracker
import flipboard.toolbox.events.BufferedSubject
import flipboard.util.Logger2
import rx.Subscriber
import rx.functions.Action0
import rx.functions.Action1
import java.io.File
import java.util.Locale
import java.util.Timer
import java.util.concurrent.Executors

/**
 * The app singleton: it holds the application context, the preferences, the current user, the
 * network client and the server clients, and runs work on the main thread or in the background.
 * CoreInitializer creates it once, before any component starts.
 */
class FlipboardManager(
        @JvmField val appContext: Context,
        val handler: Handler,
        private val mainThread: Thread
) : Notifier<FlipboardManager, FlipboardManager.FlipboardEvent, Any?>() {

    init {
        instance = this
    }

    /** Events sent to the observers added with addObserver. */
    enum class FlipboardEvent {
        RESET_SECTIONS, FLIPBOARD_ACCOUNT_UPDATED, FLIPBOARD_ACCOUNT_CREATED, FLIPBOARD_ACCOUNT_LOGGED_IN
    }

    /** Outcome of a sign in with email and password. */
    enum class LoginResult {
        SUCCEEDED, WRONG_CREDENTIALS, ACCOUNT_DISABLED, OFFLINE, MAINTENANCE, FAILED
    }

    /** Outcome of a sign in that returns the user info. */
    enum class LoginState {
        SUCCEEDED, FAILED
    }

    /** Outcome of an account update. */
    enum class RequestResult {
        SUCCEEDED, FAILED, FAILED_WITH_MESSAGE
    }

    /** The screen the app opens on. */
    enum class StartPage {
        HOME_CAROUSEL, TOC
    }

    @JvmField val log: Logger2 = Logger2.main

    /** The "flipboard_settings" preferences, which the settings screen also edits. */
    val preferences: SharedPreferences = appContext.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)

    /** Holds the device ids (udid, tuuid), kept apart from the settings. */
    val uidPreferences: SharedPreferences = appContext.getSharedPreferences("flipboard_uid", Context.MODE_PRIVATE)

    val resources: Resources
        get() = appContext.resources

    val assets: AssetManager
        get() = appContext.assets

    val cacheDir: File
        get() = appContext.cacheDir

    @JvmField val timer = Timer("flipboard-timer", true)

    private val backgroundExecutor = Executors.newCachedThreadPool()

    /** The current user; replaced on sign in and sign out. */
    var user: UserSessionManager = UserSessionManager(uidPreferences.getString("uid", "0")!!)
        private set

    /** Connectivity and the shared HTTP client. */
    val networkManager2: NetworkClient by lazy {
        NetworkClient(preferences, { message -> log.debug("%s", message) }, listOf(RequestLog.interceptor), emptyList(), appContext)
    }

    /** The callback-style client of the server API (login, commentary, share lists...). */
    @JvmField val flapApi: FlapApi = FlapApi(appContext)

    /** The Retrofit client of the server API; its base URL is the server_baseurl preference. */
    val flapClient2: FlapServiceClient by lazy { FlapServiceClient() }

    /** Background threads by name, e.g. the one widget images are handled on. */
    val schedulers = NamedSchedulers()

    private var blockedUsers: BlockedUsers? = null

    /** The users the current user has blocked, fetched on first use for each user. */
    fun blockedService(): BlockedUsers = blockedUsers?.takeIf { it.uid == user.userId }
            ?: BlockedUsers(user.userId).also { blockedUsers = it; it.load() }

    val analytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(appContext) }

    /** Breadcrumbs, the last screen and the last network requests, for crash reports. */
    @JvmField val crashInfo = CrashInfo()

    @JvmField val watchedFiles: MutableMap<String, WatchedFile> = HashMap()

    private var dynamicStrings: Map<String, String> = emptyMap()

    /** The searches of trendingSearches.json, suggested in the search box. */
    @JvmField var trendingSearches: List<String> = emptyList()

    // Filled in by CoreInitializer while the app starts.
    @JvmField var udid: String? = null
    @JvmField var tuuid: String? = null
    @JvmField var bundleName: String? = null
    var delayedStart = false
    var supportsScreen = true
    var screenWidth = 0
    var screenHeight = 0
    var launchReady = false
    var resourceIdCount = 0

    @JvmField var accessToken: String? = null
    @JvmField var refreshToken: String? = null

    /** How this launch was started ("app_icon", "push_notification", ...), for usage events. */
    var usageMethod: String? = null
    var startupFlag = true
    @JvmField var lastOpenedUrl: String? = null
    @JvmField var skipLoginPrompt = false
    var isReloggingIn = false
    @JvmField var currentActivity: Activity? = null
    @JvmField var contentDrawerState: Bundle? = null
    @JvmField var contentDrawerExtras: Bundle? = null
    @JvmField var savedDrawerItems: List<*>? = null
    /** The content guide editions; set when contentGuide.json is read. */
    var editions: List<ConfigEdition>? = null

    /** The edition marked current in the content guide. */
    val currentEdition: ConfigEdition?
        get() = editions?.firstOrNull { it.currentEdition }

    /** Fetches social activity (likes, comments) for items. */
    val activityCache = ActivityCache()

    /** The content drawer: the content guide and the services to add. */
    val contentDrawerHandler: ContentDrawerHandler by lazy { ContentDrawerHandler(appContext) }
    /** The audio player of audio items, made on first use (or the one already made). */
    val audioPlayer: flipboard.service.audio.AudioManager2 by lazy { flipboard.service.audio.AudioManager2.instance ?: flipboard.service.audio.AudioManager2(appContext) }

    /** The package that installed the app, or null when it was side-loaded. */
    val installer: String?
        get() = appContext.packageManager.getInstallerPackageName(appContext.packageName)

    val isTablet2: Boolean
        get() = resources.configuration.smallestScreenWidthDp >= 600

    val isPhone: Boolean
        get() = !isTablet2

    /** The config.json idiom this device reads ("tablet" or "phone"). */
    val idiom: String
        get() = if (isTablet2) "tablet" else "phone"

    val deviceType: String
        get() = "android" + idiom

    val isBarnes: Boolean
        get() = "barnesandnoble".equals(Build.MANUFACTURER, ignoreCase = true)

    val versionName: String
        get() = appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: ""

    val versionCode: Int
        get() = appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionCode

    @JvmField val appName: String = appContext.getString(R.string.app_name)

    @JvmField val userAgent: String = "$appName/$versionName (Linux; Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"

    fun getDeviceModel(): String = Build.MANUFACTURER + " " + Build.MODEL

    fun getOsVersion(): String = Build.VERSION.RELEASE

    fun getDeviceDetails(): String = StringBuilder(getDeviceModel()).append(", Android ").append(getOsVersion())
            .append(" (API ").append(Build.VERSION.SDK_INT).append(")").toString()

    fun getDisplayDetails(): String {
        val metrics: DisplayMetrics = resources.displayMetrics
        return "${metrics.widthPixels}x${metrics.heightPixels} ${metrics.densityDpi}dpi"
    }

    /** The diagonal of the screen in inches. */
    val screenInches: Float
        get() {
            val metrics = resources.displayMetrics
            val width = metrics.widthPixels / metrics.xdpi
            val height = metrics.heightPixels / metrics.ydpi
            return Math.sqrt((width * width + height * height).toDouble()).toFloat()
        }

    val userLocale: String
        get() = Locale.getDefault().toString()

    val rtl: Boolean
        get() = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

    /** The app mode chosen in the settings ("pref_app_mode"). */
    val appMode: String
        get() = preferences.getString("pref_app_mode", "flipboard") ?: "flipboard"

    val isBriefingPlus: Boolean
        get() = appMode == "briefing"

    val isSamsungSsoAllowed: Boolean
        get() = ConfigLoader.getConfig()?.EnableSamsungSso ?: false

    /** True when the device locale is one of the config's topic locales. */
    val isTopicLocaleMatch: Boolean
        get() = ConfigLoader.getConfig()?.TopicLocales?.contains(userLocale) ?: false

    /** Rotation follows the device only on tablets, or when the setting allows it. */
    val isPortraitLocked: Boolean
        get() = isPhone && !preferences.getBoolean("always_allow_rotation", false)

    val isReportBugEnabled: Boolean
        get() = BuildConfig.DEBUG || preferences.getBoolean("enable_report_bug", false)

    val isUseSystemFont: Boolean
        get() = preferences.getBoolean("use_system_font", false)

    /** Tablets open on the TOC (with the content drawer and the tablet search), phones on the home carousel. */
    val defaultTab: StartPage
        get() = if (isTablet2) StartPage.TOC else StartPage.HOME_CAROUSEL

    val isHomeCarouselEnabled: Boolean
        get() = defaultTab == StartPage.HOME_CAROUSEL

    /** True until the first launch is completed or skipped. */
    var isFirstLaunch: Boolean
        get() = !preferences.getBoolean("first_launch_completed", false)
        set(value) = preferences.edit().putBoolean("first_launch_completed", !value).apply()

    val launchCount: Int
        get() = preferences.getInt("currentVersionLaunchCount", 0)

    // Typefaces: the bundled condensed fonts, or the system ones when the setting asks for them.
    private fun loadFont(asset: String, fallbackStyle: Int): Typeface =
            if (isUseSystemFont) Typeface.create(Typeface.SANS_SERIF, fallbackStyle)
            else try {
                Typeface.createFromAsset(assets, "fonts/$asset")
            } catch (e: RuntimeException) {
                Typeface.create(Typeface.SANS_SERIF, fallbackStyle)
            }

    val defaultTypeface: Typeface by lazy { loadFont("HelveticaNeueLTW1G-Cn.otf", Typeface.NORMAL) }
    val boldTypeface: Typeface by lazy { loadFont("HelveticaNeueLTW1G-BdCn.otf", Typeface.BOLD) }
    val mediumTypeface: Typeface by lazy { loadFont("HelveticaNeueLTW1G-MdCn.otf", Typeface.BOLD) }
    val lightTypeface: Typeface by lazy { loadFont("HelveticaNeueLTW1G-LtCn.otf", Typeface.NORMAL) }
    val normalBoldTypeface: Typeface = Typeface.DEFAULT_BOLD
    val serifTypeface: Typeface = Typeface.SERIF
    val boldSerifTypeface: Typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)

    /** The typeface for a font family name used in layouts and server data. */
    fun getTypefaceByName(name: String?): Typeface = when (name) {
        "bold" -> boldTypeface
        "medium" -> mediumTypeface
        "light" -> lightTypeface
        "normalBold" -> normalBoldTypeface
        "serif" -> serifTypeface
        "boldSerif" -> boldSerifTypeface
        else -> defaultTypeface
    }

    // Threads

    fun isOnMainThread(): Boolean = Thread.currentThread() === mainThread

    fun post(runnable: Runnable) {
        handler.post(runnable)
    }

    fun postDelayed(delayMillis: Long, runnable: Runnable) {
        handler.postDelayed(runnable, delayMillis)
    }

    fun removeCallbacks(runnable: Runnable) {
        handler.removeCallbacks(runnable)
    }

    /** Runs at once when called on the main thread, otherwise posts to it. */
    fun runOnUiThread(runnable: Runnable) {
        if (isOnMainThread()) runnable.run() else handler.post(runnable)
    }

    fun runInBackground(runnable: Runnable) {
        backgroundExecutor.execute(runnable)
    }

    /**
     * Runs the handler against the app database with its table set to [tableName], on the calling
     * thread, and closes its cursor afterwards.
     */
    fun runDatabaseTask(tableName: String, databaseHandler: DatabaseHandler) {
        synchronized(this) {
            val database = appContext.openOrCreateDatabase("flipboard.db", Context.MODE_PRIVATE, null)
            databaseHandler.tableName = tableName
            databaseHandler.database = database
            try {
                databaseHandler.populate()
            } finally {
                databaseHandler.closeCursor()
                database.close()
            }
        }
    }

    // Watched files

    /**
     * The watched file for [name], created and fetched on first use. It is stored before the fetch,
     * which reads the config (itself a watched file) for the refetch interval.
     */
    fun getWatchedFile(name: String): WatchedFile {
        val created = synchronized(watchedFiles) {
            watchedFiles[name]?.let { return it }
            WatchedFile(name).also { watchedFiles[name] = it }
        }
        // Fetched outside the map's lock: the fetch reads the config, whose loader may be waiting for the map.
        created.checkForUpdates()
        return created
    }

    /** Checks every watched file for updates (outside the map's lock, as [getWatchedFile] fetches). */
    fun checkWatchedFiles() {
        synchronized(watchedFiles) { watchedFiles.values.toList() }.forEach { it.checkForUpdates() }
    }

    /** Adds [listener] to the watched file for [name]. */
    fun watchFile(name: String, listener: WatchedFile.WatchedFileListener): WatchedFile {
        val watchedFile = getWatchedFile(name)
        watchedFile.addListener(listener)
        return watchedFile
    }

    /** A dynamic string by key from dynamicStrings.json; the key itself when it has none. */
    fun getRemoteValue(key: String?): String? {
        if (key == null) return null
        return dynamicStrings[key] ?: key
    }

    // Configured services

    /** The service's config; an id the config doesn't list gets one with that id and the defaults. */
    fun getConfigService(serviceId: String?): ConfigService =
            serviceId?.let { ConfigServiceRegistry.servicesById2[it] } ?: ConfigService().apply { id = serviceId }

    fun hasConfigService(serviceId: String?): Boolean =
            serviceId != null && ConfigServiceRegistry.servicesById2.containsKey(serviceId)

    /** The configured services the user is signed in to (has an account on), as ChooseAccountActivity reads them. */
    val configServices: List<ConfigService>
        get() = ConfigServiceRegistry.servicesById2.values.filter { user.getAccountForService(it.id) != null }

    /** The events sent to the observers, also as a stream. */
    val eventBus = BufferedSubject<FlipboardEvent>()

    override fun notify(message: FlipboardEvent, arg: Any?) {
        super.notify(message, arg)
        eventBus.emit(message)
    }

    // User

    /** The user's accounts on services that take posts (canCompose in services.json). */
    fun getComposeAccounts(): List<Account> =
            user.accounts.values.filter { getConfigService(it.service)?.canCompose == true }

    /**
     * Makes [newUser] the current user and tells observers that the sections changed; the push
     * registration moves from the previous user to the new one.
     */
    fun switchUser(newUser: UserSessionManager) {
        val previous = user
        user = newUser
        uidPreferences.edit().putString("uid", newUser.userId).apply()
        notify(FlipboardEvent.RESET_SECTIONS, null)
        notify(FlipboardEvent.FLIPBOARD_ACCOUNT_LOGGED_IN, null)
        flipboard.fcm.FcmRegistrar.onUserChanged(newUser, previous)
    }

    /**
     * A sign-in to another service: the user's accounts come from the reply, then the listener hears
     * of the service's profile section, or null when the reply names none.
     */
    fun loginUser(service: String, userInfo: UserInfo, navFrom: String, listener: EventListener<FlipboardManager, Section?, Any?>) {
        val info = userInfo.get()
        user.setServices(info.myServices, info.myReadLaterServices)
        val link = info.myServices?.firstOrNull { it.service == service }?.profileSection
        listener.onEvent(this, link?.let { user.getSectionForLink(it) }, navFrom)
    }

    /** Called after a new account signed in: observers hear that the account was created. */
    fun onUserSignedIn() {
        notify(FlipboardEvent.FLIPBOARD_ACCOUNT_CREATED, null)
    }

    /**
     * Signs the user out at once (its callers asked to confirm): the server session ends where the
     * config asks for it, and the device is left with an anonymous user who starts the first launch over.
     */
    fun signOut(activity: Activity) {
        if (ConfigAccessor.getConfig().InvalidateSessionWhenUserLogsOut && user.hasUid()) {
            flapClient2.client.logout().subscribeOn(rx.schedulers.Schedulers.io()).subscribe(flipboard.toolbox.events.BaseSubscriber<Any>())
        }
        onUserLoggedOut()
        flipboard.util.AccountHelper.logoutOfService(user, appContext, "flipboard", true)
        clearUserData()
        resetAccountState()
    }

    /** Signs out of a connected service (not the main account): the server forgets it, its account and private sections go. */
    fun logoutService(serviceId: String) {
        flapApi.removeService(user, serviceId)
        user.setServices(user.accounts.values.filter { it.service != serviceId }.map { it.userInfo }, null)
        user.removePrivateSections(serviceId)
    }

    /** Replaces the user with an anonymous one and forgets the stored uid and the user's favorites. */
    fun clearUserData() {
        flipboard.io.FavoritesRepository.clearFavorites()
        uidPreferences.edit().remove("uid").apply()
        switchUser(UserSessionManager("0"))
    }

    /** After sign out the app starts over with the first launch. */
    fun resetAccountState() {
        accessToken = null
        refreshToken = null
        contentDrawerState = null
        savedDrawerItems = null
        isFirstLaunch = true
    }

    /** Starts the sections over: observers reload them. */
    fun coldRestart() {
        contentDrawerState = null
        savedDrawerItems = null
        notify(FlipboardEvent.RESET_SECTIONS, null)
    }

    /** Records when the first launch flow was completed: later launches open the home screen. */
    fun onFirstLaunchCompleted() {
        isFirstLaunch = false
        preferences.edit().putLong("first_launch_completed_time", System.currentTimeMillis()).apply()
    }

    /** Signing in during the first launch completes it. */
    fun onFirstLaunchLogin() {
        isFirstLaunch = false
        onFirstLaunchCompleted()
    }

    /** While true, taps on links in item text do nothing. */
    var isLinkClickBlocked: Boolean = false

    /** On tablets the section's action bar floats over the page. */
    fun hasOverlayActionBar(): Boolean = !isPhone

    /** The page templates sections are laid out with, the default (one item) first. */
    fun getSectionPageTemplates(): List<flipboard.model.SectionPageTemplate> = with(flipboard.gui.section.PageTemplates) {
        listOf(DEFAULT, TABLET_LARGE, TABLET_SMALL, THREE_UP_COVER, FOUR_UP_GRID)
    }

    fun findTemplateByName(name: String?): flipboard.model.SectionPageTemplate? = getSectionPageTemplates().firstOrNull { it.name == name }

    /** Forgets the experiment groups, so they are assigned again. */
    fun resetExperiments() {
        preferences.edit().remove("experiments_from_client").remove("experiments_from_server").apply()
    }

    /** Reads the JSON asset at [path] as [type]; null when it is missing or unreadable. */
    fun <T> loadAsset(context: Context, path: String, type: Class<T>): T? = try {
        context.assets.open(path).use { JsonParser.fromJson(it, type) }
    } catch (e: java.io.IOException) {
        log.warn("no asset %s: %s", path, e)
        null
    }

    /** Hands the result of a profile update to [observer] as a [RequestResult]. */
    inner class AccountUpdateCallback(private val observer: EventListener<FlipboardManager, RequestResult, Any?>?) : FlapApi.LoginCallback() {
        override fun onSuccess(data: UserInfo) {
            observer?.onEvent(this@FlipboardManager, RequestResult.SUCCEEDED, data)
            postAccountUpdated()
        }

        override fun onFailure(errorCode: Int, loginDetailsErrorCode: Int, errorMessage: String) {
            val result = if (errorMessage.isEmpty()) RequestResult.FAILED else RequestResult.FAILED_WITH_MESSAGE
            observer?.onEvent(this@FlipboardManager, result, errorMessage)
        }
    }

    fun postAccountUpdated() {
        notify(FlipboardEvent.FLIPBOARD_ACCOUNT_UPDATED, null)
    }

    /**
     * Sends the account details given at sign-up (a null one is left as it is) to the server.
     * Once the server takes them, the account on the device keeps them too; a refusal ends as an error.
     */
    fun updateAccountDetails(name: String?, avatarUrl: String?, description: String?, username: String?): rx.Observable<UserInfo> =
            flapClient2.client.updateUserProfile(name, avatarUrl, description, username, false)
                    .doOnNext { info ->
                        if (!info.success) throw IllegalStateException(info.errormessage)
                        user.getAccountForService("flipboard")?.let { account ->
                            name?.let { account.setName(it) }
                            avatarUrl?.let { account.setAvatarUrl(it) }
                            description?.let { account.userInfo.description = it }
                            username?.let { account.userInfo.screenname = it }
                            account.save()
                        }
                        postAccountUpdated()
                    }

    /** Commentary (counts, profile metrics) for the given ids; [onResult] gets it on success. */
    fun fetchCommentary(ids: List<String>, onResult: (CommentaryResult) -> Unit) {
        flapApi.getCommentary(user, ids, object : FlapApi.CommentaryCallback {
            override fun onSuccess(data: CommentaryResult) {
                onResult(data)
            }

            override fun onError(message: String) {
                log.warn("commentary failed: %s", message)
            }
        })
    }

    fun fetchApiToken(userSession: UserSessionManager, callback: FlapApi.Callback<Map<String, Any>>) {
        flapApi.getApiToken(userSession, flapApi.clientId, callback)
    }

    /**
     * Remembers the item being read and its section for crash reports and marks the item read, on
     * the server too; a null item keeps the section and clears the item.
     */
    fun updateLastReadItem(section: Section, item: FeedItem?) {
        crashInfo.lastSectionId = section.tocSection.remoteid
        crashInfo.lastItemSectionId = section.tocSection.remoteid
        crashInfo.lastItemId = item?.id
        crashInfo.lastItemSourceUrl = item?.getSourceURL()
        if (item != null && !item.isRead) {
            item.isRead = true
            flapApi.markRead(user, section.tocSection.remoteid, item.service, listOf(item), object : FlapApi.Callback<Map<String, Any>> {
                override fun onSuccess(data: Map<String, Any>) {
                }

                override fun onError(message: String) {
                    log.warn("failed to mark read %s: %s", item.id, message)
                }
            })
        }
    }

    /** Fetches social activity for the items with these activity ids into the activity cache. */
    fun scheduleActivityFetch(activityIds: Collection<String>) {
        activityCache.fetchActivityForIds(activityIds) { }
    }

    /** Preloads the pages of the items in the background, so they open quickly. */
    fun preloadItems(items: List<FeedItem>) {
        runInBackground(Runnable { items.forEach { ItemPreloader.preloadItemUrls(it) } })
    }

    fun reserveUrl(callback: FlapApi.Callback<Map<String, Any>>) {
        flapApi.reserveUrl(user, callback)
    }

    /** Applies the text size setting ("pref_font_size": small, normal, large, xlarge) to the app resources. */
    fun applyFontScale() {
        val configuration = Configuration(resources.configuration)
        configuration.fontScale = when (preferences.getString("pref_font_size", null)) {
            "small" -> 0.85f
            "normal" -> 1.0f
            "large" -> 1.15f
            "xlarge" -> 1.3f
            else -> configuration.fontScale
        }
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    /** Applies the "font_locale" setting, when set, to the app resources. */
    fun applyFontLocale() {
        val fontLocale = preferences.getString("font_locale", null) ?: return
        val configuration = Configuration(resources.configuration)
        configuration.locale = Locale(fontLocale)
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    /** Moves the device ids from the settings to their own preferences, once. */
    fun upgradePreferences(prefs: SharedPreferences) {
        val editor = uidPreferences.edit()
        for (key in arrayOf("udid", "tuuid")) {
            if (!uidPreferences.contains(key) && prefs.contains(key)) {
                editor.putString(key, prefs.getString(key, null))
                prefs.edit().remove(key).apply()
            }
        }
        editor.apply()
    }

    // Listeners that CoreInitializer installs

    /**
     * Tells the network client whether the app is in the foreground. Coming out of the background
     * the watched files are checked again: their fetches at launch (before any screen) were paused.
     */
    class ForegroundListener(private val manager: FlipboardManager) : Action1<ForegroundTracker.ActivityEvent> {
        override fun call(event: ForegroundTracker.ActivityEvent) {
            if (event is ForegroundTracker.ActivityEvent.ForegroundEvent) {
                val wasInBackground = manager.networkManager2.inBackground
                manager.networkManager2.enterForeground()
                if (wasInBackground) {
                    manager.checkWatchedFiles()
                }
            } else if (event is ForegroundTracker.ActivityEvent.BackgroundEvent) {
                manager.networkManager2.enterBackground()
            }
        }
    }

    /**
     * Work put off until some seconds after launch: starts watching the trending searches and
     * refreshes the static files.
     */
    class DelayedStart(private val manager: FlipboardManager) : Runnable {
        override fun run() {
            manager.watchFile("trendingSearches.json", TrendingSearchesCallback(manager))
            manager.checkWatchedFiles()
        }
    }

    /** Keeps the strings of dynamicStrings.json for getRemoteValue. */
    class DynamicStringsCallback(private val manager: FlipboardManager) : WatchedFile.WatchedFileListener {
        override fun onContent(path: String, contents: ByteArray, isChanged: Boolean) {
            val strings: Map<String, String>? = JsonParser.fromBytes(contents, object : TypeToken<Map<String, String>>() {}.type)
            if (strings != null) {
                manager.dynamicStrings = strings
            }
        }

        override fun onFailure(message: String) {
            manager.log.warn("dynamic strings failed: %s", message)
        }

        override fun onServiceDown(message: String) {
            manager.log.warn("dynamic strings: service down: %s", message)
        }
    }

    /** Keeps the list of trendingSearches.json (a JSON array of search strings). */
    class TrendingSearchesCallback(private val manager: FlipboardManager) : WatchedFile.WatchedFileListener {
        override fun onContent(path: String, contents: ByteArray, isChanged: Boolean) {
            val searches: List<String>? = JsonParser.fromBytes(contents, object : TypeToken<List<String>>() {}.type)
            if (searches != null) {
                manager.trendingSearches = searches
            }
        }

        override fun onFailure(message: String) {
            manager.log.warn("trending searches failed: %s", message)
        }

        override fun onServiceDown(message: String) {
            manager.log.warn("trending searches: service down: %s", message)
        }
    }

    /** Runs every minute: checks the watched files for updates. */
    class PeriodicTask(private val manager: FlipboardManager) : Action1<Long> {
        override fun call(tick: Long) {
            manager.checkWatchedFiles()
        }
    }

    /** Runs once startup work is done on the main thread: stores the ids read at launch. */
    class DoneListener(private val manager: FlipboardManager) : Action0 {
        override fun call() {
            manager.uidPreferences.edit().putString("tuuid", manager.tuuid).apply()
        }
    }

    /** A locale change resets the sections, whose content depends on the locale. */
    class LocaleReceiver(private val manager: FlipboardManager) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            manager.applyFontLocale()
            manager.notify(FlipboardEvent.RESET_SECTIONS, null)
        }
    }

    /** Logs each new config.json. */
    class ConfigSettingsListener(private val manager: FlipboardManager) : Action1<ConfigSetting> {
        override fun call(config: ConfigSetting) {
            manager.log.debug("config updated")
        }
    }

    /** Turns the result of a password login into a [LoginResult] for [listener]. */
    /**
     * Switches to the user who just signed in, with the accounts the reply lists, then loads what is
     * stored and fetches user info, state and magazines, as the single sign-on path does.
     */
    private fun switchToSignedInUser(userInfo: UserInfo) {
        val info = userInfo.get()
        switchUser(UserSessionManager(info.userid).apply { setServices(info.myServices, info.myReadLaterServices) })
        user.initialize()
    }

    class LoginSubscriber(
            private val manager: FlipboardManager,
            private val listener: EventListener<FlipboardManager, LoginResult?, Any?>
    ) : FlapApi.LoginCallback() {
        override fun onSuccess(data: UserInfo) {
            manager.switchToSignedInUser(data)
            listener.onEvent(manager, LoginResult.SUCCEEDED, data)
        }

        override fun onMaintenance() {
            listener.onEvent(manager, LoginResult.MAINTENANCE, null)
        }

        /** 1100 is the client-side error (no connection, bad reply); 1103 a disabled account. */
        override fun onFailure(errorCode: Int, loginDetailsErrorCode: Int, errorMessage: String) {
            val result = when {
                !manager.networkManager2.connected -> LoginResult.OFFLINE
                errorCode == 1103 -> LoginResult.ACCOUNT_DISABLED
                errorCode == 1100 -> LoginResult.FAILED
                else -> LoginResult.WRONG_CREDENTIALS
            }
            listener.onEvent(manager, result, errorMessage)
        }
    }

    /**
     * Waits for the first event of a newly signed in user, then reports it to [listener] once:
     * the user is ready when it raises an event.
     */
    class UserObserver(
            private val manager: FlipboardManager,
            private val listener: EventListener<Any?, Any?, Any?>
    ) : EventListener<UserSessionManager, UserSessionManager.SessionEventType, Any?> {
        override fun onEvent(sender: UserSessionManager, message: UserSessionManager.SessionEventType, arg: Any?) {
            sender.removeObserver(this)
            listener.onEvent(manager, message, arg)
        }
    }

    /** Turns a user info reply into a [LoginState]: the user info on success, else its message. */
    class UserInfoSubscriber(
            private val manager: FlipboardManager,
            private val listener: EventListener<FlipboardManager, LoginState, Any?>
    ) : Subscriber<UserInfo>() {
        override fun onNext(userInfo: UserInfo) {
            if (userInfo.success) {
                manager.switchToSignedInUser(userInfo)
                listener.onEvent(manager, LoginState.SUCCEEDED, userInfo)
            } else {
                listener.onEvent(manager, LoginState.FAILED, userInfo.errormessage)
            }
        }

        override fun onError(e: Throwable) {
            listener.onEvent(manager, LoginState.FAILED, e.message)
        }

        override fun onCompleted() {
        }
    }

    /** The JSON serializer handed to the flipping library at start-up; it uses [JsonParser]. */
    class JsonSerializerFactory {
        fun toJson(value: Any?): String = JsonParser.toJson(value)

        fun <T> fromJson(json: String, type: Class<T>): T? = JsonParser.fromJson(json, type)
    }

    /** Hears the pages the flipping views come to rest on, in the debug log. */
    object UsageListener : flipboard.app.flipping.Usage.Listener {
        override fun onPageShown(flipper: flipboard.app.flipping.FlipboardParentView, pageIndex: Int) {
            instance.log.debug("flipped to page %d", pageIndex)
        }
    }

    /** Logs the first launch sections read at start-up, see [firstLaunchObservable]. */
    class FirstLaunchListener(private val manager: FlipboardManager) : Action1<flipboard.model.ConfigFirstLaunch> {
        override fun call(config: flipboard.model.ConfigFirstLaunch) {
            manager.log.info("first launch sections ready: %d", config.DefaultSections?.size ?: 0)
        }
    }

    /** Notes in the debug log each step of the start-up request. */
    object ProgressListener : Action1<Any?> {
        override fun call(value: Any?) {
            instance.log.debug("start-up request step: %s", value)
        }
    }

    /** Ends the start-up request; a failure is only logged, start-up goes on. */
    class ErrorListener<T>(private val manager: FlipboardManager) : Subscriber<T>() {
        override fun onNext(value: T) {}

        override fun onCompleted() {}

        override fun onError(e: Throwable) {
            manager.log.warn("start-up request failed: %-e", e)
        }
    }

    companion object {
        /** Forgets the server tokens of the user who signed out. */
        @JvmStatic
        fun onUserLoggedOut() {
            instance.accessToken = null
            instance.refreshToken = null
            instance.analytics.setUserId(null)
        }

        /** The one instance, set when CoreInitializer creates it. */
        @JvmStatic
        lateinit var instance: FlipboardManager
            private set

        /** Preference holding the store the app was installed from. */
        const val storeKey = "pref_key_store"

        const val EXTRA_OPENED_FROM_INVITE = "extra_opened_from_invite"
        const val PREF_REFERRING_CAMPAIGN = "pref_referring_campaign"
        const val PREF_FROM_BRIEFING = "pref_from_briefing"

        /** Tests turn off the main-thread checks. */
        @JvmField
        var skipThreadChecks = false

        @JvmField
        var smartLockDisabled = false

        /**
         * "4.1.10" gives 40110: each of the first three parts counts two digits; a part that is
         * not a number counts 0, and null gives 0.
         */
        @JvmStatic
        fun parseVersionCode(version: String?): Long {
            var code = 0L
            val parts = version?.split('.', ' ', '-') ?: return 0L
            for (i in 0 until 3) {
                val part = parts.getOrNull(i)?.toLongOrNull() ?: 0L
                code = code * 100 + part
            }
            return code
        }

        /** How old a watched file may get before it is fetched again. */
        @JvmStatic
        fun getRefetchIntervalMillis(): Long {
            val minutes = ConfigLoader.getConfig()?.RefetchSectionsAndConfigJSONBackgroundDuration ?: 0
            return if (minutes > 0) minutes * 60_000L else 60 * 60_000L
        }

        /** The first launch sections asset for this device. */
        @JvmStatic
        fun getFirstLaunchSectionsFile(): String =
                if (instance.isTablet2) "firstLaunchSectionsTablet.json" else "firstLaunchSections.json"

        /** Starts [intent] as a fresh task and ends the current process. */
        @JvmStatic
        fun restartApp(activity: Activity, intent: Intent) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            activity.startActivity(intent)
            activity.finish()
            android.os.Process.killProcess(android.os.Process.myPid())
        }
    }
}
