/*
 * Loads the config once, merges any section for the current device idiom over the top-level
 * values, and parses again whenever the watched config file changes, emitting each successfully
 * parsed config on configSubject. A processed copy of the merged config is written next to the raw
 * file and reused on later loads while the stored cache header still matches. getConfig serializes
 * the first load under configLock. A failed parse keeps the previous config, or a default one if
 * none was ever loaded.
 */
package flipboard.service

import flipboard.base.JsonParser
import com.google.gson.reflect.TypeToken
import flipboard.model.ConfigSetting
import flipboard.toolbox.StringUtil
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.events.BufferedSubject
import flipboard.toolbox.subscribeIo
import flipboard.util.CrashReports
import rx.Observable
import rx.functions.Action1
import java.io.File

/**
 * Utility class that loads `config.json` settings.
 */
object ConfigLoader {

    private val configSubject: BufferedSubject<ConfigSetting> = BufferedSubject()
    private val configLock = Any()
    /**
     * Null only until the first getConfig call, because both of its branches set it.
     */
    private var config: ConfigSetting? = null

    fun getConfigSubject(): BufferedSubject<ConfigSetting> {
        return configSubject
    }

    private fun updateConfig(newConfig: ConfigSetting?) {
        this.config = newConfig
        // Only non-null configs are emitted.
        newConfig?.let { configSubject.emit(it) }
    }

    /*
     * Returns the current config, loading it from `config.json` on first access.
     */
    fun getConfig(): ConfigSetting {
        synchronized(this.configLock) {
            var cfg = this.config
            if (cfg == null) {
                val watchedFile = FlipboardManager.instance.getWatchedFile("config.json")
                // The watch is set up only on the first call, since config is non-null afterwards;
                // later file updates go through ConfigLoadSubscriber.
                watchedFile.observe().doOnNext(ConfigLoadSubscriber).subscribe()
                cfg = parseConfigFile(watchedFile)
                if(cfg != null) {
                    updateConfig(cfg)
                } else cfg = ConfigSetting().also {
                    this.config = it
                    CrashReports.reportWithInfo(IllegalStateException("Didn't have a valid config.json at launch"), null)
                }
            }
            return cfg
        }
    }

    private object ConfigLoadSubscriber : Action1<WatchedFile> {
        override fun call(watchedFile: WatchedFile) {
            val cfg = parseConfigFile(watchedFile)
            if (cfg != null) {
                updateConfig(cfg)
            }
        }
    }

    private object ErrorPrinter : Action1<Throwable> {
        override fun call(t: Throwable) {
            t.printStackTrace()
        }
    }

    private fun parseConfigFile(watchedFile: WatchedFile): ConfigSetting? {
        val configFile = watchedFile.getFile()
        val processedConfigFile = File(configFile.absolutePath + "_processed")
        // The processed copy is used only if it exists and the file's second cache header equals
        // the value saved when that copy was written; if the copy fails to parse, the raw file is
        // processed again.
        if (watchedFile.getCacheHeaders().second == FlipboardManager.instance.preferences.getString("pref_key_config_json_last_modified_timestamp", null) && processedConfigFile.exists()) {
            JsonParser.fromFile(processedConfigFile, ConfigSetting::class.java)?.apply {
                return this
            }
        }
        var configMap: MutableMap<String, Any>
        try {
            configMap = JsonParser.fromBytes(watchedFile.readContents(), object : TypeToken<MutableMap<String, Any>>() {

            }.type) ?: return null
        } catch (e: Exception) {
            // Unreadable or malformed contents return null, so callers keep their current config.
            return null
        }
        val idiom = FlipboardManager.instance.idiom
        if (configMap.containsKey("idioms")) {
            val idioms = StringUtil.getMap(configMap, "idioms")
            // Idiom keys overwrite top-level keys of the same name; if the idiom has no section,
            // the idioms map stays in the config.
            if (idioms.containsKey(idiom)) {
                val idiomSpecificConfig = StringUtil.getMap(idioms, idiom)
                configMap.putAll(idiomSpecificConfig)
                configMap.remove("idioms")
            }
        }
        // Serializing the merged map and parsing it back turns it into a ConfigSetting.
        val json = JsonParser.toJson(configMap)
        val cfg = JsonParser.fromJson(json, ConfigSetting::class.java)
        if (cfg != null) {
            // The processed file and its timestamp preference are written on an IO thread while
            // cfg returns at once; the preference is saved only after the file write succeeds, and
            // any error is just printed.
            Observable.just(processedConfigFile).subscribeIo().doOnNext(
                    Action1<File> {
                        JsonParser.toFile(cfg, processedConfigFile)
                        FlipboardManager.instance.preferences.edit().putString("pref_key_config_json_last_modified_timestamp", watchedFile.getCacheHeaders().second).apply()
                    }).doOnError(ErrorPrinter).subscribe(BaseSubscriber())
            return cfg
        } else {
            return null
        }
    }
}
