/*
 * Downloads URLs through an OkHttp client that copies the app's network client and adds a 32 MB
 * disk cache. The cache directory is chosen lazily from a global preference, falling back from
 * external to internal storage, and the unused location is deleted on an IO thread. Some methods
 * fetch normally and return Rx observables that run on an IO thread. Others send cache-only
 * requests and never touch the network. Overloads without a client argument use clientWithCache,
 * whose first use creates the cache.
 */
package flipboard.util

import android.content.Context
import android.util.Pair
import flipboard.service.FlipboardManager
import flipboard.service.globalSharedPrefs
import flipboard.toolbox.FileUtil
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.subscribeIo
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * An OkHttp based HTTP request helper for downloading content.
 */
object DownloadCache {

    /**
     * The first access from any method resolves the directory and schedules the cleanup; later
     * accesses reuse this one Cache.
     */
    private val downloadCache by lazy {
        val context = FlipboardManager.instance.appContext
        val prefs = globalSharedPrefs
        var where = prefs.getString("cache_location", "external")
        var cacheDir = resolveCacheDir(context, where)

        // Only the "external" choice falls back; the stored preference itself is not changed.
        if (cacheDir == null && where == "external") {
            // fall back to internal storage
            where = "internal"
            cacheDir = resolveCacheDir(context, where)
        }
        // Remove the cache directory of the location not in use, in the background
        rx.Observable.empty<Any>().subscribeIo().doOnCompleted(
                {
                    // This runs when an empty observable subscribed on the IO scheduler completes,
                    // so the deletion happens off the caller's thread and its errors are only
                    // printed.
                    try {
                        if (where == "internal") {
                            FileUtil.delete(resolveCacheDir(context, "external"))
                        } else {
                            FileUtil.delete(resolveCacheDir(context, "internal"))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }).subscribe()

        // 32 MB disk cache
        (okhttp3.Cache((cacheDir), 32L * 1024 * 1024))
    }
    /**
     * Starts from networkManager2's client so its settings carry over; DownloadInterceptor and
     * then RequestRebuildInterceptor are added as application interceptors, in that order.
     */
    private val clientWithCache by lazy {
        val builder = FlipboardManager.instance.networkManager2.httpClient.newBuilder()
        builder.interceptors().add(DownloadInterceptor())
        builder.addInterceptor(RequestRebuildInterceptor)
        builder.cache(downloadCache)
        builder.build()
    }


    @JvmStatic
    fun resolveCacheDir(context: Context, type: String): File? {
        // External storage counts only when getExternalFilesDir returns a readable directory; any
        // type other than "external" or "internal" gives null.
        if (type == "external") {
            val dir = context.getExternalFilesDir("download-cache")
            if (dir != null && dir.canRead()) {
                return dir
            }
        } else if (type == "internal") {
            return context.getDir("download-cache", Context.MODE_PRIVATE)
        }
        return null
    }

    /**
     * Returns null for a non-2xx status, a missing body or an IOException.
     */
    private fun getBytes(url: String, client: okhttp3.OkHttpClient): Pair<ByteArray, String>? {
        try {
            val response = client.newCall(okhttp3.Request.Builder().url(url).build()).execute()
            if (response.isSuccessful()) {
                val body = response.body()
                if (body != null) {
                    val bytes = body.bytes()
                    // A string template turns an absent media type into the text "null" instead of
                    // failing.
                    val contentType = "${body.contentType()}"
                    body.close()
                    return Pair(bytes, contentType)
                }
            }
            response.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    @JvmStatic
    fun observeBytes(url: String): rx.Observable<Pair<ByteArray, String>> {
        // flatMap hands each URL to the overload that takes a client, using the cached client.
        return rx.Observable.just(url).subscribeIo().flatMap(FetchBytesFunction)
    }

    private object FetchBytesFunction : rx.functions.Func1<String, rx.Observable<Pair<ByteArray, String>>> {
        override fun call(s: String) = observeBytes(s, clientWithCache)
    }

    @JvmStatic
    fun observeBytes(url: String, client: okhttp3.OkHttpClient): rx.Observable<Pair<ByteArray, String>> {
        // When getBytes returns null, the !! throws inside map, and Rx delivers that as onError
        // instead of an emission.
        return rx.Observable.just(url).subscribeIo().map({ getBytes(it, client)!! })
    }

    @JvmStatic
    fun getBytesAndMediaType(url: String): Pair<ByteArray, okhttp3.MediaType>? {
        return getBytesAndMediaType(url, clientWithCache)
    }

    @JvmStatic
    fun getBytesAndMediaType(url: String, client: okhttp3.OkHttpClient): Pair<ByteArray, okhttp3.MediaType>? {
        try {
            // FORCE_CACHE serves only cached responses; on a cache miss OkHttp gives a 504 with an
            // empty body, which ends in null below.
            val body = client.newCall(okhttp3.Request.Builder().cacheControl(okhttp3.CacheControl.FORCE_CACHE).url(url).build()).execute().body()
            if (body != null) {
                val bytes = body.bytes()
                body.close()
                // An empty body is treated the same as a missing one.
                return if (bytes != null && bytes.isNotEmpty()) {
                    Pair(bytes, body.contentType())
                } else {
                    null
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    @JvmStatic
    fun isReachable(url: String, client: okhttp3.OkHttpClient): Boolean {
        try {
            // Because of FORCE_CACHE this returns true only when a successful response for the URL
            // is already cached.
            val response = client.newCall(okhttp3.Request.Builder().cacheControl(okhttp3.CacheControl.FORCE_CACHE).url(url).build()).execute()
            response.close()
            return response.isSuccessful()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return false
    }

    @JvmStatic
    fun measureDownload(url: String, count: AtomicInteger, byteCount: AtomicLong) {
        // Runs asynchronously: the counters change on the IO thread after this returns, hence the
        // atomic types. A failed download leaves both counters unchanged.
        observeBytes(url).subscribe(object : BaseSubscriber<Pair<ByteArray, String>>() {
            override fun onNext(result: Pair<ByteArray, String>) {
                count.incrementAndGet()
                byteCount.addAndGet(result.first.size.toLong())
            }
        })
    }

    @JvmStatic
    fun observeResponse(url: String, client: okhttp3.OkHttpClient):
            rx.Observable<okhttp3.ResponseBody?> {
        return rx.Observable.just(url).subscribeIo().map(
                {
                    try {
                        // The body is returned open, including for non-2xx responses, so the
                        // subscriber owns it and must close it.
                        client.newCall(okhttp3.Request.Builder().url(it).build()).execute().body()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        null
                    }
                }
        )
    }

    @JvmStatic
    fun clearCache() {
        // Creates the cache first if nothing has used it yet.
        downloadCache.evictAll()
    }

    private object RequestRebuildInterceptor : okhttp3.Interceptor {
        // Rebuilds each request with its URL set again from its string form
        override fun intercept(chain: okhttp3.Interceptor.Chain): okhttp3.Response {
            val request = chain.request()
            val url = request.url().toString()
            // Passes on a copy of the request whose URL is set again from the string form of the
            // original.
            return chain.proceed(request.newBuilder().url(url).build())
        }

    }
}
