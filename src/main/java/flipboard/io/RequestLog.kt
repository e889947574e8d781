/*
 * Records network API responses for debugging as JSON files in a requestLogs directory under the
 * app cache directory. An OkHttp interceptor, exposed through interceptor, copies each qualifying
 * response, decodes and parses its body, and hands the resulting entry to writeEntry. writeEntry
 * saves the entry and prunes the directory to the 50 newest files. loadEntries reads the saved
 * files back, newest first. The directory is prepared once, when the object is first touched.
 */
package flipboard.io

import android.support.v4.util.ArrayMap
import flipboard.base.JsonParser
import flipboard.model.RequestLogEntry
import flipboard.service.FlipboardManager
import flipboard.util.Logger2
import okhttp3.Interceptor
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

object RequestLog {
    private val LOG_DIRECTORY_PATH = "requestLogs"

    private val logDirectory: File

    val interceptor: Interceptor
        get() = RequestLogInterceptor

    /**
     * If a plain file already occupies the directory path, it is deleted first, since mkdirs could
     * not create the directory over it.
     */
    init {
        val cacheDir = FlipboardManager.instance.appContext.cacheDir
        logDirectory = File(cacheDir, LOG_DIRECTORY_PATH)
        if (logDirectory.isFile()) {
            logDirectory.delete()
        }
        logDirectory.mkdirs()
    }

    /**
     * Synchronized because requests can finish on several threads at once. This keeps each write
     * and the prune that follows it from interleaving with another.
     */
    @Synchronized private fun writeEntry(requestLog: RequestLogEntry) {
        // Names combine the request's start time with the write time. Any file that already has
        // the same name is deleted before writing.
        val filename = "${requestLog.startTimeUTC}-${System.currentTimeMillis()}.json"
        val logFile = File(logDirectory, filename)
        logFile.delete()
        JsonParser.toFile(requestLog, logFile)
        val files = logDirectory.listFiles()
        // Sorted newest first, the first 50 files are kept and every later one is deleted. With 53
        // files, the 3 oldest by lastModified are removed.
        files?.sortedWith(RequestLogComparator())
                ?.drop(50)
                ?.forEach {
                    it.delete()
                }
    }

    /**
     * Returns log entries, newest first
     */
    @JvmStatic fun loadEntries(): List<RequestLogEntry> {
        // Files are ordered by lastModified, newest first, and any file for which fromFile returns
        // null is left out of the result.
        return logDirectory.listFiles()?.sortedWith(Comparator<File> { lhs, rhs -> compareValues(rhs.lastModified(), lhs.lastModified()) })
                ?.map { JsonParser.fromFile(it, RequestLogEntry::class.java) }
                ?.filterNotNull() ?: emptyList()
    }

    /**
     * Orders log files newest first, so that only the oldest ones are dropped.
     */
    private class RequestLogComparator : Comparator<File> {
        override fun compare(lhs: File, rhs: File): Int {
            return compareValues(rhs.lastModified(), lhs.lastModified())
        }
    }

    private object RequestLogInterceptor : Interceptor {

        /**
         * An IOException from the chain is held rather than thrown at once, so the entry can still
         * be written. It is then rethrown at the end, so callers see the same failure.
         */
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val entry = RequestLogEntry()
            entry.url = request.url().toString()
            entry.startTimeUTC = System.currentTimeMillis()
            var response: Response? = null
            var e: IOException? = null
            try {
                response = chain.proceed(request)
            } catch (exception: IOException) {
                e = exception
            }

            // Only requests that isFlipboardApiRequest reports as API calls, and that produced a
            // response, are logged. All others pass through unchanged.
            if (entry.isFlipboardApiRequest && response != null) {
                try {
                    entry.flJobId = NetworkClient.getJobId(response)
                    entry.httpMethod = request.method()

                    if (e != null) {
                        entry.response = ArrayMap<String, Any>()
                        entry.response.put("exception", e)
                    } else {
                        entry.statusCode = response.code()

                        val body = response.body()
                        // contentLength is -1 when the server did not state a length.
                        entry.responseSizeBytes = body!!.contentLength()

                        // peekBody copies the body into memory without consuming it, so the caller
                        // still reads the full response. The Long.MAX_VALUE limit means the whole
                        // body is buffered.
                        var responseStream: InputStream = response.peekBody(Long.MAX_VALUE).byteStream()
                        // If Content-Encoding is still set, the peeked bytes are still compressed,
                        // so they are wrapped in a matching decompressing stream. Other encodings
                        // are read as they are.
                        val contentEncoding = response.header("Content-Encoding")
                        if (contentEncoding != null) {
                            if (contentEncoding.equals("gzip", ignoreCase = true)) {
                                responseStream = GZIPInputStream(responseStream)
                            } else if (contentEncoding.equals("deflate", ignoreCase = true)) {
                                responseStream = InflaterInputStream(responseStream)
                            }
                        }
                        val url = entry.url
                        // Responses from updateFeed URLs hold a series of JSON objects, so each
                        // one is parsed in turn and the whole list is stored under "streamed".
                        if (url.contains("updateFeed")) {
                            val responseParser = JsonParser.fromJsonStream(responseStream, Map::class.java)
                            try {
                                val responseChunksList = ArrayList<Map<*, *>>()
                                while (responseParser.hasNext()) {
                                    val payloadResponse = responseParser.next()
                                    responseChunksList.add(payloadResponse)
                                }
                                entry.response = ArrayMap<String, Any>()
                                entry.response.put("streamed", responseChunksList)
                            } catch (ex: OutOfMemoryError) {
                                // A body too large to hold in memory is replaced by a note instead
                                // of failing the request.
                                Logger2.main.error("Out of memory parsing network request response for debugging, %s", ex)
                                ex.printStackTrace()
                                entry.response = ArrayMap<String, Any>()
                                entry.response.put("client-side error", "out of memory while parsing for this log entry")
                            } finally {
                                // The parser is closed whether parsing finished or ran out of
                                // memory.
                                responseParser.close()
                            }
                        } else {
                            // Other responses are parsed as a single JSON object.
                            entry.response = JsonParser.fromJson(responseStream, Map::class.java)
                        }
                    }
                } catch (ex: Exception) {
                    // Any failure while building the entry is recorded as its message, so the
                    // entry is still written and the response is still returned.
                    ex.printStackTrace()
                    Logger2.main.debug("Request was: " + entry.url)
                    entry.response = ArrayMap<String, Any>()
                    entry.response.put("client-side error", ex.message)
                }
                // The entry is marked finished and written whether parsing succeeded or not.
                entry.finished = true

                writeEntry(entry)
            }
            if (e != null) {
                throw e
            }
            // The response is non-null here, since a null response arises only when proceed threw,
            // and that exception was rethrown above.
            return response!!
        }
    }
}
