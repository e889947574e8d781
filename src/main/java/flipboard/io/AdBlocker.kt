/*
 * Blocks ad hosts in web views. updateBlockList subscribes to a watched file named by the config's
 * block-list URL, and each time the file loads, AdBlockListLoadedAction passes its bytes to
 * addHostNames, which replaces the shared set in AdBlockHostStore. isBlockedHost checks a host and
 * each of its dot-separated suffixes against that set. blankResponse gives an empty body to serve
 * in place of a blocked request. Blocking applies only while both the config switch and the flavor
 * flag are on.
 */
package flipboard.io

import android.webkit.WebResourceResponse
import rx.functions.Action1
import rx.Subscription
import flipboard.flavor.FlavorConfig
import flipboard.model.ConfigSetting
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.WatchedFile
import flipboard.toolbox.events.BaseSubscriber
import java.io.ByteArrayInputStream

object AdBlocker {

    private var adBlockListSubscription: Subscription? = null
    private var contentType = "text/plain"
    private var charset = "utf-8"
    private val emptyBody = "".toByteArray()

    @Synchronized
    fun updateBlockList(config: ConfigSetting) {
        // Any earlier subscription is dropped first, so a config change never leaves two watchers
        // replacing the set; a null URL or disabled blocking leaves no new one.
        adBlockListSubscription?.unsubscribe()
        config.AdBlockListUrl?.let {
            if (shouldBlock()) {
                val configFetcher = FlipboardManager.instance.getWatchedFile(it)
                adBlockListSubscription = configFetcher.observe()
                    .doOnNext(AdBlockListLoadedAction)
                    .doOnError(ErrorPrinter)
                    .subscribe(BaseSubscriber())
                configFetcher.checkForUpdates()
            }
        }
    }

    @JvmStatic fun isBlockedHost(hostName: String): Boolean {
        if (shouldBlock() && AdBlockHostStore.blockedHosts.isNotEmpty()) {
            AdBlockHostStore.logger.d { "Processing $hostName" }
            // Walks from the full host to shorter suffixes and stops at the first one in the set;
            // for "a.ads.example" it tries "a.ads.example", then "ads.example", then "example".
            val blockedComponent = generateSequence(hostName, HostSuffixExtractor).
                    firstOrNull { AdBlockHostStore.blockedHosts.contains(it) }
            blockedComponent?.let {
                AdBlockHostStore.logger.d { "Blocked $hostName based on its component $it" }
            }
            return blockedComponent != null
        }

        return false
    }

    @JvmStatic fun blankResponse(): WebResourceResponse = WebResourceResponse(contentType, charset, ByteArrayInputStream(emptyBody))

    fun addHostNames(bs: ByteArray) {
        // Each line becomes one entry exactly as written, without trimming, and the new set
        // replaces the old one whole rather than merging with it.
        val newLines = String(bs).lineSequence().toHashSet()
        AdBlockHostStore.logger.d { "Done adding host names, got ${newLines.size} of them" }
        AdBlockHostStore.blockedHosts = newLines
    }

    private fun shouldBlock(): Boolean {
        return ConfigLoader.getConfig().BlockAdsInWebViews && FlavorConfig.adBlockingEnabled
    }

    object HostSuffixExtractor : (String) -> String? {
        /**
         * Returns the part after the first dot, or null when there is no dot, which ends the
         * sequence in isBlockedHost; "ads.example" gives "example", and "example" gives null.
         */
        override fun invoke(host: String): String? {
            val startInexIncludingDot = host.indexOf('.')
            val startIndexExcludingDot = if (startInexIncludingDot == -1) host else host.substring(startInexIncludingDot + 1)
            return if (startIndexExcludingDot == host) null else startIndexExcludingDot
        }
    }

    object AdBlockListLoadedAction : Action1<WatchedFile> {
        override fun call(o: WatchedFile) {
            // A null read leaves the current set in place.
            o.readContents()?.let { bs ->
                addHostNames(bs)
            }
        }
    }

    object ErrorPrinter : Action1<Throwable> {
        override fun call(throwable: Throwable) {
            throwable.printStackTrace()
        }
    }
}
