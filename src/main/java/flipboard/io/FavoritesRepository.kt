package flipboard.io

import d.c.b_2
import d.c.g
import d.d.a.at
import d.f_2
import flipboard.base.h
import flipboard.model.FlapObjectResult
import flipboard.model.TocSection
import flipboard.model.flapresponse.AddFavoritesResponse
import flipboard.model.flapresponse.FavoritesResponse
import flipboard.service.FlipboardManager
import flipboard.service.InvalidStateException
import flipboard.service.Section
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.events.BufferedSubject
import flipboard.toolbox.subscribeIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData.ad_id
import flipboard.toolbox.usage.UsageEvent.CommonEventData.ad_type
import flipboard.toolbox.usage.UsageEvent.CommonEventData.nav_from
import flipboard.toolbox.usage.UsageEvent.CommonEventData.referring_section_id
import flipboard.toolbox.usage.UsageEvent.CommonEventData.section_id
import flipboard.toolbox.usage.UsageEvent.CommonEventData.type
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

object FavoritesRepository {
    private val updates = BufferedSubject<FavoritesAction>()

    private var sections = setOf<Section>()

    init {
        // loaded favorites containing a board without a root topic trigger a sync
        updates.events()
                .b(g<FavoritesAction, Boolean> { it is FavoritesAction.SectionsLoaded && it.sections.any { section -> section.isBoardFeed && section.meta2.rootTopic == null } })
                .a(at<FavoritesAction>(TimeUnit.SECONDS, d.h.a_2.a()))
                .b(b_2<FavoritesAction> {
                    FlipboardManager.instance.flapService.syncAll().subscribeIo().a(BaseSubscriber())
                })
                .h()
    }

    var version: Int
        get() = userPersister.get(versionKey, Int::class.java) ?: 0
        set(value) = userPersister.put(versionKey, value)

    fun clearFavorites() {
        // Clears every stored key, version included, so version reads as 0 afterwards.
        userPersister.clear()
        sections = emptySet()
    }

    fun reloadFavorites(): f_2<List<Section>> {
        // Dropping the cache forces fetchFavorites to go to the server.
        userPersister.remove(favoritesKey)
        return fetchFavorites()
    }

    fun fetchFavorites(): f_2<List<Section>> =
            if (FlipboardManager.instance.user.isLoggedIn) {
                // Set only when the list came from the server, so that only a fresh fetch emits
                // SectionsLoaded and a cache hit stays silent.
                var notifyOnResult = false
                // The cached list is served only when its stored version is not older than the
                // current version; otherwise the server is asked for the current version's
                // favorites.
                f_2.a(Callable { loadFromCache() }).subscribeIo().c(g { cached: FavoritesWithVersion? ->
                    if (cached?.value != null && cached.version >= version)
                        f_2.a<List<TocSection>>(cached.value)
                    else {
                        FlipboardManager.instance.flapService.flapClient2.getFavorites(version)
                                .b(b_2<FavoritesResponse> {
                                    if (it.results != null) {
                                        userPersister.put(favoritesKey, FavoritesWithVersion(it.results, it.version))
                                        version = it.version
                                    }
                                    // Set even when results are null, in which case the old cached
                                    // list or an empty list is returned instead.
                                    notifyOnResult = true
                                })
                                .d(g<FavoritesResponse, List<TocSection>> { it.results ?: cached?.value ?: listOf() })
                    }
                }).d(g<List<TocSection>, List<Section>> {
                    // Reuses the user's own section or an already known one for each remote id, so
                    // the same remote id keeps one Section instance; new ones are added to the
                    // shared set.
                    it.map {
                        (FlipboardManager.instance.user.sectionForRemoteId(it.remoteid)
                                ?: sections.firstOrNull { section -> section.tocSection.remoteid == it.remoteid }
                                ?: Section(it)).also {
                            sections += it
                        }
                    }
                }).b(b_2<List<Section>> {
                    it.forEach { it.userId = true }
                    if (notifyOnResult)
                        FavoritesRepository.updates.emit(FavoritesAction.SectionsLoaded(it))
                })
            } else
                f_2.a<List<Section>>(emptyList())

    private fun loadFromCache(): FavoritesWithVersion? {
        // The anonymous subclass keeps the generic type, so the cached list deserializes as
        // TocSection entries instead of raw maps.
        val type = object : h<FavoritesWithVersion>() {}.type
        return try {
            userPersister.get<FavoritesWithVersion>(favoritesKey, type).also { cached ->
                // every deserialized entry has to be a non-null TocSection
                cached?.value?.forEach { it as TocSection }
            }
        } catch (e: Exception) {
            // A corrupt or mistyped cache entry is treated as a miss and the favorites are fetched
            // again.
            e.printStackTrace()
            null
        }
    }

    fun getCachedData() = userPersister.dump()

    fun syncFavorites() {
        val favorites = FlipboardManager.instance.flapService.flapClient2.getFavorites(version)
                .subscribeIo()
                .b(b_2<FavoritesResponse> {
                    if (it.results != null) {
                        userPersister.put(favoritesKey, FavoritesWithVersion(it.results, it.version))
                        version = it.version
                        // Runs only after the new list and version are stored, so this fetch reads
                        // them from the cache and emits SectionsLoaded itself.
                        val loaded = fetchFavorites()
                                .b(b_2<List<Section>> {
                                    updates.emit(FavoritesAction.SectionsLoaded(it))
                                })
                        f_2.a(BaseSubscriber(), loaded)
                    }
                })
        f_2.a(BaseSubscriber(), favorites)
    }

    fun findSection(sectionId: String) = sections.firstOrNull { it.matchesRemoteId(sectionId) }

    fun containsSection(section: Section) = sections.any { it.sameAs(section) }

    fun getSections(): Set<Section> {
        return sections
    }

    fun setSections(sections: Set<Section>) {
        this.sections = sections
    }

    private fun handleResponse(request: f_2<AddFavoritesResponse>): f_2<List<Section>> =
            request.subscribeIo().b(b_2<AddFavoritesResponse> { response ->
                if (!response.success) {
                    response.favorites?.let {
                        userPersister.put(favoritesKey, FavoritesWithVersion(it.results, it.version))
                        version = it.version
                    }
                    // Failure still saves the server's list and version first;
                    // InvalidStateException marks the limit case, anything else is
                    // IllegalStateException.
                    throw if (response.maxReached) InvalidStateException() else IllegalStateException()
                }
            }).c(g<AddFavoritesResponse, f_2<List<Section>>> {
                // On success the cache is cleared and the list fetched again so the returned
                // sections reflect the server.
                reloadFavorites()
            })

    fun addFavorite2(sectionToAdd: Section, from: String): f_2<List<Section>> {
        trackUsage(sectionToAdd, EventAction.favorite, from)

        return FlipboardManager.instance.flapService.flapClient2.addFavorite(version,
                sectionToAdd.tocSection.remoteid,
                sectionToAdd.displayTitle, sectionToAdd.tocSection.imageUrl).let {
            handleResponse(it)
        }
    }

    fun addFavorites(sectionsToAdd: List<Section>, from: String): f_2<List<Section>> {
        sectionsToAdd.forEach {
            trackUsage(it, EventAction.favorite, from)
        }

        return FlipboardManager.instance.flapService.flapClient2.addFavorites(version,
                sectionsToAdd.map { it.tocSection.remoteid }).let {
            handleResponse(it)
        }
    }

    fun removeFavorites(sectionsToRemove: Iterable<Section>, from: String): f_2<List<Section>> {
        sectionsToRemove.forEach {
            trackUsage(it, EventAction.unfavorite, from)
        }

        return FlipboardManager.instance.flapService.flapClient2.removeFavorites(version,
                sectionsToRemove.map { it.tocSection.remoteid })
                .subscribeIo().b(b_2<FlapObjectResult> {
                    // The removed sections leave the shared set only on success; the list is
                    // reloaded either way.
                    if (it.success) sections -= sectionsToRemove
                }).c(g<FlapObjectResult, f_2<List<Section>>> {
                    reloadFavorites()
                })
    }

    fun moveFavorite2(fromIndex: Int, toIndex: Int): f_2<List<Section>> =
            FlipboardManager.instance.flapService.flapClient2.moveFavorite(version, fromIndex, toIndex).subscribeIo().c(g<FlapObjectResult, f_2<List<Section>>> {
                reloadFavorites()
            })

    private fun trackUsage(section: Section, action: EventAction, from: String) {
        UsageEvent.create(action, EventCategory.section).also {
            it.set(section_id, section.tocSection.remoteid)
            it.set(nav_from, from)
            it.set(type, section.tocSection.feedType)
            // A count of zero or below is left out of the event.
            if (section.count > 0) {
                it.set(ad_id, section.count)
            }
            it.set(ad_type, section.sectionKey)
            it.set(referring_section_id, section.name)
        }.submit()
    }

    /**
     * Only SectionsLoaded is emitted here; the sync in init reacts only to it.
     */
    sealed class FavoritesAction {
        class SectionsLoaded(val sections: List<Section>) : FavoritesAction()
        class SectionAdded(val remoteId: String) : FavoritesAction()
        class SectionRemoved(val remoteId: String) : FavoritesAction()
    }
}
