/*
 * Decides whether feed items may be shown next to a given ad by matching their text against a
 * per-language regex and their source domain and URL against a list of domains, and remembers each
 * verdict per item id and ad. isBrandSafe does the work; the group and preceding-ad checks call it
 * synchronously, while checkBrandSafety and subscribeBrandSafetyChecks run it for many items on
 * the computation scheduler. The cache is one shared map guarded by the object's monitor through
 * the two @Synchronized helpers, while each computation locks the item object itself. Nothing in
 * this object removes cache entries.
 */
package flipboard.util

import android.os.SystemClock
import rx.Completable
import rx.Observable
import flipboard.gui.section.SectionPageGroup
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.ConfigLoader
import flipboard.toolbox.subscribeComputation
import java.util.Collections

object BrandSafetyChecker {

    private val logTag = Logger2.getLogger("brand safety")

    /**
     * Item id to (ad to verdict); the inner key relies on Ad's equals and hashCode, and all access
     * goes through getCachedResult and cacheResult under the object lock.
     */
    private val adSafetyCache = HashMap<String, Map<Ad, Boolean>>()

    /**
     * Builds one completable per item that runs isBrandSafe on the computation scheduler; the
     * merged completable errors when an item is unsafe and completes only when every item passes,
     * and nothing runs until the caller subscribes.
     */
    @JvmStatic
    fun checkBrandSafety(items: List<FeedItem>, ad: Ad, keys: BrandSafetyKeys): Completable {
        return items.map { item ->
                Observable.just(item)
                    .subscribeComputation()
                    .doOnNext {
                        if (!isBrandSafe(it, ad, keys)) {
                            // Throwing is the signal: it turns this item's completable, and so the
                            // merged one, into an error.
                            throw IllegalArgumentException("Blacklisted string has been found")
                        }
                    }
                    .toCompletable()
            }
            .run {
                Completable.merge(this)
            }
    }

    /**
     * Returns the strings the language regex is run on: related topic titles, titles of profile
     * section links, and the non-null main fields, of which only the main fields are cut, so a
     * 1,000-character plain text contributes its first 300 characters while topic titles stay
     * whole.
     */
    private fun collectCheckableTexts(item: FeedItem): List<String> {
        val relatedTopics = item.relatedTopics.mapNotNull { it.title }
        val profiles = item.sectionLinks?.filter { it.feedType == "profile" } ?: emptyList()
        val profileNames = profiles.mapNotNull { it.title }
        val text =
            listOfNotNull(item.title, item.plainText, item.strippedExcerptText, item.sourceURL, item.authorDisplayName, item.captionText)
                .map {
                    it.take(300) // only the first 300 characters of each text field are checked
                }
        return relatedTopics + profileNames + text
    }

    @Synchronized
    private fun getCachedResult(itemId: String, ad: Ad): Boolean? {
        return adSafetyCache[itemId]?.get(ad)
    }

    /**
     * Items without an id are reported unsafe and not cached. Otherwise a lock-free cache lookup,
     * then a second lookup under a lock on the item instance, so distinct FeedItem objects sharing
     * an id are not serialized against each other.
     */
    fun isBrandSafe(item: FeedItem, ad: Ad, keys: BrandSafetyKeys): Boolean {
        // get id of the item being tested
        val itemId = item.id ?: return false

        // check cache first to see if this item is already computed
        getCachedResult(itemId, ad)?.let { return it }

        // if not cached, then compute for this ad
        return synchronized(item) {
            // check cache again in case another worker thread already computed based on the same item id
            getCachedResult(itemId, ad)?.let { return it }

            val trace = if (ConfigLoader.getConfig().EnableBrandSafetyPerformanceTracking) {
                com.google.firebase.perf.FirebasePerformance.startTrace("checkIsBrandSafe")
            } else {
                null
            }

            val startTime = SystemClock.elapsedRealtime()

            // Example: "fr,en" gives "fr", and a null language falls back to "en".
            val language =
                item.language?.split(",")?.firstOrNull()
                    ?: "en" // some items have multiple listed languages
            // A null regex means no keyword check for this language, so only the domain list can
            // make the item unsafe.
            val languageBlacklistRegex = keys.getRegexForLanguage(language)

            // check for declared blacklisted words in content
            val foundBlacklistStdContent = collectCheckableTexts(item)
                .any {
                    val match = if (languageBlacklistRegex != null) {
                        val matcher = languageBlacklistRegex.matcher(it)
                        // find looks for the pattern anywhere inside the string, not a
                        // whole-string match, and any stops at the first string that hits.
                        if (matcher.find())
                            KeywordMatch(matcher.group()) // immediate reject
                        else
                            null
                    } else {
                        null
                    }

                    return@any if (match is KeywordMatch) {
                        Logger2.d(
                            logTag,
                            "Brand unsafe keyword:  \"${match.keyword}\" in item, type \"${item.type}\" title or id \"${item.title ?: item.id}\""
                        )

                        Logger2.d(
                            logTag,
                            "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - startTime} ms for item, type \"${item.type}\" title or id \"${item.title ?: item.id}\""
                        )
                        // Each outcome branch stops the trace itself; because any stops at the
                        // first true and the safe branch below runs only when both checks are
                        // false, the trace is stopped once per computation.
                        trace?.incrementCounter("item_unsafe_content")
                        trace?.stop()
                        true
                    } else {
                        false
                    }
                }

            val foundUnSafeDomain = if (foundBlacklistStdContent) {
                // skip additional checks if we already know its not safe for brand
                true
            } else {
                keys.domains.any { badDomain ->
                    listOfNotNull(item.sourceDomain, item.sourceURL).any { domain ->
                        val result = domain.contains(badDomain, true) // case-insensitive substring match
                        if (result) {
                            Logger2.d(logTag, "Brand unsafe domain: $badDomain in item ${item.title}")
                            Logger2.d(
                                logTag,
                                "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - startTime} ms for item, type \"${item.type}\" title or id \"${item.title ?: item.id}\""
                            )
                            trace?.incrementCounter("item_unsafe_domain")
                            trace?.stop()
                        }
                        result
                    }
                }
            }

            if (!foundBlacklistStdContent && !foundUnSafeDomain) {
                Logger2.d(
                    logTag,
                    "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - startTime} ms for item, type \"${item.type}\" title or id \"${item.title ?: item.id}\""
                )
                trace?.incrementCounter("item_safe")
                trace?.stop()
            }

            // cache and return checked result
            val isBrandSafe = !foundBlacklistStdContent && !foundUnSafeDomain
            // Stored before returning so later calls for the same id and ad skip the regex and
            // domain work.
            cacheResult(itemId, ad, isBrandSafe)
            return isBrandSafe
        }
    }


    @Synchronized
    private fun cacheResult(itemId: String, ad: Ad, isBrandSafe: Boolean) {
        val existingMapForId = adSafetyCache[itemId] ?: emptyMap()
        // Builds a new inner map instead of mutating the old one; an existing entry for the same
        // ad is replaced by the newer verdict.
        adSafetyCache[itemId] = existingMapForId + Collections.singletonMap(ad, isBrandSafe)
    }

    @JvmStatic
    fun isSafeAgainstPrecedingGroup(item: FeedItem, precedingGroup: SectionPageGroup?): Boolean {
        if (precedingGroup == null) {
            return true
        }
        val adForItem = item.flintAd
        if (adForItem == null) {
            // its not an ad - nothing to check against.
            return true
        }
        val safetyKeys = item.adHolder?.brandSafetyKeys
        if (safetyKeys == null) {
            // we cant compare for some reason so we will allow it as a fallback
            return true
        }

        // we must check each item in the preceding group
        return precedingGroup.items.all { precededItem ->
            isBrandSafe(precededItem, adForItem, safetyKeys)
        }
    }

    @JvmStatic
    fun isSafeAgainstPrecedingAd(item: FeedItem, precedingGroup: SectionPageGroup?): Boolean {
        if (precedingGroup == null) {
            return true
        }

        // we only compare against the previous ad
        val precedingAd = precedingGroup.items.firstOrNull { it.flintAd != null }
        if (precedingAd == null) {
            // nothing to compare to as content is safe
            return true
        }
        val precedingItemAd = precedingAd.flintAd
        if (precedingItemAd == null) {
            // nothing to compare to as content is safe
            return true
        }
        val safetyKeys = precedingAd.adHolder?.brandSafetyKeys
        if (safetyKeys == null) {
            // we cant compare for some reason so we will allow it as a fallback
            return true
        }
        return isBrandSafe(item, precedingItemAd, safetyKeys)
    }

    @JvmStatic
    fun subscribeBrandSafetyChecks(itemsToCheck: List<FeedItem>, adHolder: AdManager.AdHolder) {
        adHolder.brandSafetyKeys?.let { keys ->
            val completable = itemsToCheck
                .map {
                    Observable.just(it)
                        .subscribeComputation()
                        .doOnNext { item ->
                            isBrandSafe(item, adHolder.ad, keys)
                        }
                        .toCompletable()
                }
                .run {
                    Completable.merge(this)
                }
            completable.subscribe()
        }
    }
}
