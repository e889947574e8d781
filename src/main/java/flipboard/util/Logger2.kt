package flipboard.util

import android.content.Context
import android.content.SharedPreferences
import android.support.v4.util.ArrayMap
import android.util.Log
import flipboard.perf.FlipboardUsageManager
import flipboard.service.FlipboardManager
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.subscribeIo
import flipboard.toolbox.usage.UsageEvent
import rx.Observable
import rx.Subscription

class Logger2(@JvmField val name: String, @JvmField var enabled: Boolean) {

    /**
     * Writes the log message, if this logger is enabled. Log messages are logged using the
     * [StringFormatter] format.
     */
    @Synchronized private fun logInternal(level: LogLevel, format: String, vararg args: Any?) {
        if (enabled) {
            // Build the message before dumping it to the log in order to prevent log entries
            // from getting jumbled if logInternal gets called from multiple threads at once.
            var message =  StringFormatter.format(format, *args)
            // Messages from the main logger carry no prefix; any other logger's name goes in
            // front, as in "net: timeout".
            if (name != "main") {
                message = StringFormatter.format("%s: %s", name, message)
            }

            // Runs inside the synchronized call, so chunks from two threads on the same logger do
            // not interleave.
            logChunked(level, message)
        }
    }

    /** Logs a debug-level message, if this logger is enabled. */
    fun debug(format: String, vararg args: Any?) {
        logInternal(LogLevel.DEBUG, format, *args)
    }

    inline fun d(message: () -> String) { if (enabled) debug("%s", message()) }

    /** Logs an info-level message, if this logger is enabled. */
    fun info(format: String, vararg args: Any?) {
        logInternal(LogLevel.INFO, format, *args)
    }

    /** Logs a warn-level message, if this logger is enabled. */
    fun warn(format: String, vararg args: Any?) {
        logInternal(LogLevel.WARN, format, *args)
    }

    /** Logs an error-level message, if this logger is enabled. */
    fun error(format: String, vararg args: Any?) {
        logInternal(LogLevel.ERROR, format, *args)
    }

    /**
     * Logs warn-level message with an attached exception, if this logger is
     * enabled. This is a convenience method equivalent to
     * `mLogger.warn("%-e", t)`.
     */
    fun warnException(t: Throwable) {
        // Shorthand for warn with the "%-e" format on the throwable.
        warn("%-e", t)
    }

    /**
     * Logs error-level message with an attached exception, if this logger is
     * enabled. This is a convenience method equivalent to
     * `mLogger.error("%-E", t)`.
     */
    fun errorException(t: Throwable) {
        // Shorthand for error with the "%-E" format on the throwable.
        error("%-E", t)
    }

    /** The log level for a log message.  */
    enum class LogLevel {
        DEBUG, INFO, WARN, ERROR
    }

    companion object {
        // Shared preferences is used in order to persist whether a logger is enabled.
        lateinit var logPrefs: SharedPreferences

        /**
         * Built on first use from every key stored in logPrefs, each as an enabled logger, so init
         * must run before the first getLogger or getLoggerNames call or the lateinit read throws.
         */
        private val logs: ArrayMap<String, Logger2> by lazy {
            ArrayMap<String, Logger2>().apply {
                for (key in logPrefs.all.keys) {
                    put(key, Logger2(key, true))
                }
            }
        }

        val tag = "flip"

        /**
         * The main logger, which is always enabled.
         */
        @JvmField val main = Logger2("main", true)

        /**
         * Captured once, when the companion is initialized, before the handler below replaces it,
         * so crashes still reach whatever handler was installed earlier.
         */
        private val defaultHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

        init {
            // Each reporting step has its own try so a failure in one still lets the other run and
            // the crash still reaches defaultHandler.
            Thread.setDefaultUncaughtExceptionHandler { thread, e ->
                try {
                    FlipboardUsageManager.instance.addEventsToCache(listOf(UsageEvent.create(UsageEvent.EventAction.crash_report, UsageEvent.EventCategory.general)
                            .set(UsageEvent.CommonEventData.section_id, FlipboardManager.instance.crashInfo.lastSectionId)
                            .set(UsageEvent.CommonEventData.item_id, FlipboardManager.instance.crashInfo.lastItemId)
                            .set(UsageEvent.CommonEventData.url, FlipboardManager.instance.crashInfo.lastItemSourceUrl)
                            .set(UsageEvent.CommonEventData.nav_from, FlipboardManager.instance.crashInfo.lastEnteredScreen)
                            .set(UsageEvent.CommonEventData.type, e::class.java.name)
                            .set(UsageEvent.CommonEventData.target_id, thread.name)))
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
                try {
                    AppRatingPrefs.recordCrash()
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
                // Always called last, after the crash event and the crash record, so the process
                // ends the way it would without this handler.
                defaultHandler?.uncaughtException(thread, e)
            }
        }

        /**
         * Initializes the preferences holding the enabled logger names. This must be called
         * before any loggers are looked up.
         */
        @JvmStatic @Synchronized fun init(context: Context) {
            logPrefs = context.getSharedPreferences("logs", Context.MODE_PRIVATE)
        }

        /**
         * Returns the logger with the specified name, creating it if it does not yet exist.
         */
        @JvmStatic @Synchronized fun getLogger(name: String): Logger2 {
            // Unknown names get a disabled logger; only names stored in logPrefs start out
            // enabled.
            return logs[name] ?: run {
                val newLogger = Logger2(name, false)
                logs[name] = newLogger
                newLogger
            }
        }

        /** Logs a debug-level message on [logger], if it is enabled. */
        @JvmStatic fun d(logger: Logger2, message: String) = logger.debug("%s", message)

        /**
         * Gets the names of all registered loggers, sorted by name.
         */
        @JvmStatic @Synchronized fun getLoggerNames(): Collection<String> {
            // Copied into a new list so callers can sort or hold it without touching the shared
            // map.
            return ArrayList(logs.keys).apply { sort() }
        }

        fun observeLogSize(): Subscription =
                Observable.empty<Any>().subscribeIo()
                    .doOnCompleted { logs.size }
                    .subscribe()

        /**
         * Logs the message under [tag], split into chunks the system log can hold.
         */
        fun logChunked(level: LogLevel, message: String) {
            // Messages go out in 2048-character pieces; a 5000-character message becomes chunks of
            // 2048, 2048 and 904. An empty message writes nothing.
            val chunkSize = (1 shl 11)

            val len = message.length
            var i = 0
            var j: Int

            while (i < len) {
                // The end index is clamped to the message length so the last chunk never runs past
                // the end.
                j = Math.min(len - i, chunkSize) + i

                val messageChunk = message.substring(i, j)

                when (level) {
                    LogLevel.DEBUG -> Log.d(tag, messageChunk)
                    LogLevel.INFO -> Log.i(tag, messageChunk)
                    LogLevel.WARN -> Log.w(tag, messageChunk)
                    LogLevel.ERROR -> Log.e(tag, messageChunk)
                }

                i = j
            }
        }

        /**
         * Formats the message and logs it in chunks under the "flipapi" tag.
         */
        @JvmStatic
        fun logFormatted(level: LogLevel, format: String, vararg args: Any?) {

            val formattedMessage = StringFormatter.format(format, *args)

            // Same 2048-character chunking as logChunked, but under the "flipapi" tag.
            val chunkSize = (1 shl 11)

            val len = formattedMessage.length
            var i = 0
            var j: Int

            while (i < len) {

                j = Math.min(len - i, chunkSize) + i

                val messageChunk = formattedMessage.substring(i, j)

                when (level) {
                    LogLevel.DEBUG -> Log.d("flipapi", messageChunk)
                    LogLevel.INFO -> Log.i("flipapi", messageChunk)
                    LogLevel.WARN -> Log.w("flipapi", messageChunk)
                    LogLevel.ERROR -> Log.e("flipapi", messageChunk)
                }

                i = j
            }
        }

        /**
         * Returns the last [numDigits] characters of [value] behind an asterisk prefix,
         * or "n/a" when there is no value.
         */
        @JvmStatic
        fun maskValue(numDigits: Int, value: String?): String {
            if (value == null) {
                return "n/a"
            }
            // Keeps only the last numDigits characters; for numDigits 4, "12345678" gives
            // "****5678", while "123" is shown whole as "*123".
            val slice = if (value.length > numDigits) {
                value.substring(value.length - numDigits, value.length)
            } else {
                value
            }
            return if (value.length > numDigits) {
                "****$slice"
            } else {
                "*$slice"
            }
        }
    }
}
