package flipboard.util

import android.content.Context
import android.util.Pair
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.toolbox.StringUtil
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
     * The cache location comes from the "cache_location" pref, default "external"; if external
     * storage is unavailable it falls back to internal, so the cache directory is only null when
     * internal storage also fails.
     */
    private val downloadCache by lazy {
        val context = FlipboardManager.instance.appContext
        val prefs = GlobalPrefs.getGlobalSharedPrefs2()
        var where = prefs.getString("cache_location", "external")
        var cacheDir = resolveCacheDir(context, where)

        if (cacheDir == null && where == "external") {
            // fall back to internal storage
            where = "internal"
            cacheDir = resolveCacheDir(context, where)
        }
        // Remove the cache directory of the location not in use, in the background
        d.f.b<Any>().subscribeIo().a(
                {
                    try {
                        if (where == "internal") {
                            StringUtil.deleteDir(resolveCacheDir(context, "external"))
                        } else {
                            StringUtil.deleteDir(resolveCacheDir(context, "internal"))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }).h()

        // 32 MB disk cache
        (okhttp3.c((cacheDir), 32L * 1024 * 1024))
    }
    /**
     * The client is built lazily from the shared network client, so the cache directory is
     * resolved on first download rather than at startup.
     */
    private val clientWithCache by lazy {
        val builder = FlipboardManager.instance.networkManager.httpClient.a()
        builder.a().add(DownloadInterceptor())
        builder.a(RequestRebuildInterceptor)
        builder.a(downloadCache)
        builder.c()
    }


    @JvmStatic
    fun resolveCacheDir(context: Context, type: String): File? {
        // External storage counts only when the directory exists and is readable; any type other
        // than "external" or "internal" yields null.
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
     * Returns null on a failed status, a missing body or an IOException; the content type is
     * turned into a string, so a missing type becomes "null".
     */
    private fun getBytes(url: String, client: okhttp3.x): Pair<ByteArray, String>? {
        try {
            val response = client.a(okhttp3.aa.a().a(url).a()).b()
            if (response.c()) {
                val body = response.e()
                if (body != null) {
                    val bytes = body.bytes()
                    val contentType = "${body.contentType()}"
                    body.close()
                    return Pair(bytes, contentType)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    @JvmStatic
    fun observeBytes(url: String): d.f<Pair<ByteArray, String>> {
        return d.f.a(url).subscribeIo().c(FetchBytesFunction)
    }

    private object FetchBytesFunction : d.c.g<String, d.f<Pair<ByteArray, String>>> {
        override fun call(s: String) = observeBytes(s, clientWithCache)
    }

    @JvmStatic
    fun observeBytes(url: String, client: okhttp3.x): d.f<Pair<ByteArray, String>> {
        // A null result from getBytes makes the !! throw, so a failed fetch reaches subscribers as
        // an error rather than as an item.
        return d.f.a(url).subscribeIo().d({ getBytes(it, client)!! })
    }

    @JvmStatic
    fun getBytesAndMediaType(url: String): Pair<ByteArray, okhttp3.v>? {
        return getBytesAndMediaType(url, clientWithCache)
    }

    @JvmStatic
    fun getBytesAndMediaType(url: String, client: okhttp3.x): Pair<ByteArray, okhttp3.v>? {
        try {
            // Unlike getBytes, this does not check the response status; an empty body is treated
            // the same as no body and gives null.
            val body = client.a(okhttp3.aa.a().a(okhttp3.d.b).a(url).a()).b().e()
            if (body != null) {
                val bytes = body.bytes()
                body.close()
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
    fun isReachable(url: String, client: okhttp3.x): Boolean {
        try {
            // The response is closed before its status is read, so only the status is used and the
            // body is never consumed.
            val response = client.a(okhttp3.aa.a().a(okhttp3.d.b).a(url).a()).b()
            response.close()
            return response.c()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return false
    }

    @JvmStatic
    fun measureDownload(url: String, count: AtomicInteger, byteCount: AtomicLong) {
        // Counters change only on success; a failed download adds nothing to count or byteCount.
        observeBytes(url).a(object : BaseSubscriber<Pair<ByteArray, String>>() {
            override fun onNext(result: Pair<ByteArray, String>) {
                count.incrementAndGet()
                byteCount.addAndGet(result.first.size.toLong())
            }
        })
    }

    @JvmStatic
    fun observeResponse(url: String, client: okhttp3.x):
            d.f<okhttp3.ad?> {
        return d.f.a(url).subscribeIo().d(
                {
                    try {
                        // Failures become a null body rather than an error, so subscribers must
                        // handle null.
                        client.a(okhttp3.aa.a().a(it).a()).b().e()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        null
                    }
                }
        )
    }

    @JvmStatic
    fun clearCache() {
        downloadCache.a()
    }

    private object RequestRebuildInterceptor : okhttp3.u {
        // Rebuilds each request with its URL set again from its string form
        override fun a(chain: okhttp3.u.a): okhttp3.ac {
            val request = chain.a()
            val url = request.a().toString()
            return chain.a(request.d().a(url).a())
        }

    }
}
