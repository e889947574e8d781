/*
 * Collects usage events from any thread, groups them into batches and posts each batch as a
 * deflated form body to a URL the subclass supplies. Submitted events pass through a serialized
 * subject, and a debounced copy of that subject closes each buffer, so a batch leaves once the bus
 * has been quiet for GROUPING_TIME. Some batches are not sent: those found while offline, and
 * those whose request fails or gets a non-success status. These are appended to a local file,
 * which networkBecameAvailable reads, deletes and uploads again.
 */
package flipboard.toolbox.usage

import android.content.Context
import android.util.Pair
import rx.Observable
import rx.functions.Action1
import rx.functions.Func1
import rx.schedulers.Schedulers
import rx.subjects.SerializedSubject
import rx.subjects.PublishSubject
import flipboard.toolbox.UrlUtil
import flipboard.toolbox.events.BaseSubscriber
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * The events that serialize writes into the cache file must be readable by readValues. Subclasses
 * must also override getUsageUrl, because its default throws.
 */
abstract class UsageManager protected constructor(context: Context, private val httpClient: OkHttpClient) {

    /**
     * addToCache appends to this file and getAndEmptyCache reads and then deletes it.
     */
    private val usageCacheFile: File
    /**
     * The subject is serialized, so several threads can call submit at once. init subscribes to it
     * once to form batches.
     */
    val eventBus: SerializedSubject<UsageEvent, UsageEvent> = SerializedSubject<UsageEvent, UsageEvent>(PublishSubject.create<UsageEvent>())
    /**
     * Every upload response adds the request and response body sizes here. A failed call adds
     * nothing.
     */
    val bytesTransferred = AtomicLong()
    val utcOffsetMinutes: Int
    open val isChina = false

    abstract val productType: UsageEvent.ProductType
    abstract val version: String

    abstract fun readValues(inputStream: InputStream): List<UsageEvent>
    abstract fun serialize(obj: Any): String
    abstract fun serialize(obj: Any, outputStream: OutputStream)

    init {
        // offsets are kept in milliseconds, but we want minutes
        val calendar = Calendar.getInstance()
        // For example, a zone at UTC+5:30 with no DST gives 19800000 ms, which becomes 330000
        // after dividing by 60 and 330 after dividing by 1000.
        this.utcOffsetMinutes = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60 / 1000

        usageCacheFile = File(context.filesDir, "usage-events.json")

        // Events are grouped until the bus has been quiet for GROUPING_TIME
        val debounced = eventBus.debounce(GROUPING_TIME.toLong(), TimeUnit.MILLISECONDS)
        // Each time debounced fires, buffer emits the events gathered since the last batch. Events
        // at 0, 400 and 900 ms form one batch, emitted about 1900 ms in.
        eventBus.buffer(debounced)
                .map(object: Func1<List<UsageEvent>, Pair<List<UsageEvent>, ByteArray>> {
                    override fun call(events: List<UsageEvent>): Pair<List<UsageEvent>, ByteArray> {
                        return this@UsageManager.deflate(events)
                    }
                })
                .subscribe(object: Action1<Pair<List<UsageEvent>, ByteArray>> {
                    override fun call(pair: Pair<List<UsageEvent>, ByteArray>) {
                        this@UsageManager.upload(pair.first, pair.second)
                    }
                })
    }

    private fun deflate(events: List<UsageEvent>): Pair<List<UsageEvent>, ByteArray> {
        // The batch is serialized, URL-encoded behind a data= key and then deflated. The events
        // are passed along with the bytes so that upload can cache or recycle them.
        return Pair(events, UrlUtil.deflate(("data=" + UrlUtil.encode(serialize(events))).toByteArray()))
    }

    /**
     * This method is thread-safe because the event bus is a serialized subject.
     * @param usageEvent The usage event being submitted
     */
    fun submit(usageEvent: UsageEvent) {
        // This only queues the event; nothing is sent until the quiet period has passed.
        eventBus.onNext(usageEvent)
    }

    fun upload(usageEvents: List<UsageEvent>, deflatedBytes: ByteArray) {
        // The cache path can reach this check with an empty list when no cache file exists.
        if (usageEvents.isEmpty()) return

        if (isNetworkAvailable) {
            val request: Request = Request.Builder()
                    .url(getUsageUrl())
                    .header("Content-Encoding", "deflate")
                    .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), deflatedBytes))
                    .build()

            // Both callbacks call finishedUpload, so a subclass can track uploads in flight.
            startingUpload()
            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    finishedUpload()
                    // After a connection-level failure, the batch is appended to the cache file
                    // before the events are recycled.
                    addToCache(usageEvents)
                    UsageEvent.recycle(usageEvents)
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    finishedUpload()
                    if (!response.isSuccessful()) {
                        // After a non-success status the batch is kept as well, and its bytes are
                        // still counted below.
                        addToCache(usageEvents)
                    }

                    // Count the uploaded deflated body and the response body, ignoring unknown (-1) lengths
                    val bytesSent = java.lang.Math.max(0L, if (response.request().body() != null) response.request().body()!!.contentLength() else -1L)
                    val bytesReceived = java.lang.Math.max(0L, if (response.body() != null) response.body()!!.contentLength() else -1L)

                    bytesTransferred.addAndGet(bytesSent + bytesReceived)
                    UsageEvent.recycle(usageEvents)
                    if (response.body() != null) {
                        // The body is closed only after its length has been read above.
                        response.body()!!.close()
                    }
                }
            })
        } else {
            // When offline, no request is built and startingUpload is not called; the batch goes
            // straight to the cache file.
            addToCache(usageEvents)
            UsageEvent.recycle(usageEvents)
        }
    }

    fun addEventsToCache(usageEvents: List<UsageEvent>) = addToCache(usageEvents)

    /**
     * The lock keeps appends from upload callbacks that run at the same time from interleaving in
     * the file.
     */
    @Synchronized
    protected fun addToCache(usageEvents: List<UsageEvent>) {
        // The file is opened in append mode. Each call writes its events back to back and ends
        // with one newline, so one call with two events adds one line.
        FileOutputStream(usageCacheFile, true).use { out ->
            for (event in usageEvents) {
                serialize(event, out)
            }
            out.write('\n'.toInt())
        }
    }

    /**
     * The file is deleted inside the use block, after readValues has returned. If no file exists,
     * the result is an empty list.
     */
    private fun getAndEmptyCache(): List<UsageEvent> {
        var cachedEvents: List<UsageEvent> = emptyList()
        if (usageCacheFile.exists()) {
            FileInputStream(usageCacheFile).use { `in` ->
                cachedEvents = readValues(`in`).toList()
                usageCacheFile.delete()
            }
        }
        return cachedEvents
    }

    /** Override this if your subclass can be notified when the network is unavailable.
     * @return If we're connected to the internet or not
     */
    protected open val isNetworkAvailable: Boolean
        get() = true

    /**
     * For example, wire into CONNECTIVITY_ACTION broadcasts.
     * Subclasses of UsageManager should call this method when that state changes.
     */
    fun networkBecameAvailable() {
        if (isNetworkAvailable) {
            // File reading, deflating and starting the upload all run on the io scheduler rather
            // than on the caller's thread. The subscribe call at the end starts the chain.
            Observable.just(null).subscribeOn(Schedulers.io()).map(object : Func1<Any?, List<UsageEvent>> {
                override fun call(o: Any?): List<UsageEvent> {
                    // Once this returns, the events exist only in memory. upload writes them back
                    // to the file if sending fails.
                    return getAndEmptyCache()
                }
            }).map(object : Func1<List<UsageEvent>, Pair<List<UsageEvent>, ByteArray>> {
                override fun call(events: List<UsageEvent>): Pair<List<UsageEvent>, ByteArray> {
                    return this@UsageManager.deflate(events)
                }
            }).doOnNext(object : Action1<Pair<List<UsageEvent>, ByteArray>> {
                override fun call(pair: Pair<List<UsageEvent>, ByteArray>) {
                    this@UsageManager.upload(pair.first, pair.second)
                }
            }).subscribe(BaseSubscriber())
        }
    }

    /**
     * Called just before each request is enqueued.
     */
    open fun startingUpload() {
    }

    open fun finishedUpload() {
    }

    /**
     * This member and the open ones after it return null, or 0 for userId, unless a subclass
     * overrides them.
     */
    open val udid: String? get() {
        return null
    }

    open fun getSessionId(): String? {
        return null
    }

    open val userId: Long get() {
        return 0L
    }

    open val appMode: String?
        get() = null

    open val activatedVersion: String?
        get() = null

    open val runningExperiments: String?
        get() = null

    open val contentGuideEdition: String?
        get() = null

    /**
     * Unless this is overridden, every online upload throws here while the request is being built.
     */
    open fun getUsageUrl(): String {
        throw NotImplementedError("Must implement `usageUrl` and return valid URL!")
    }

    open val networkOperatorName: String?
        get() = null

    open val network: String?
        get() = null

    open val fromBriefing: Boolean?
        get() = null

    open val referringCampaign: String?
        get() = null

    companion object {
        /**
         * The quiet period, in milliseconds, that the debounce in init waits for.
         */
        val GROUPING_TIME = 1000

        @JvmStatic
        fun constructAppVersionString(versionName: String, buildNumber: Int, isFlipboardBuild: Boolean, runningUnderTestHarness: Boolean): String {
            // For example, ("4.2", 1234, true, false) gives "4.2-1234b". If
            // runningUnderTestHarness is true the suffix is "d", whatever isFlipboardBuild is, and
            // if both flags are false there is no suffix.
            return versionName + "-" + buildNumber +
                    if (runningUnderTestHarness)
                        "d"
                    else if (isFlipboardBuild)
                        "b"
                    else
                        ""
        }
    }
}
