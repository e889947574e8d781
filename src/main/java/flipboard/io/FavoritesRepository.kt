/*
 * Keeps the logged-in user's favorite sections in step with the server, using a versioned list
 * cached in userPersister. fetchFavorites uses the cached list while its version is at least the
 * stored one, and otherwise asks the server. It then turns each TocSection into a Section and adds
 * it to the in-memory `sections` set. Add, remove and move calls send the current version, then go
 * through reloadFavorites, which drops the cache and fetches again. Listeners hear of
 * network-sourced loads through `updates`, which the init block also watches to sync boards.
 */
package flipboard.io

import rx.functions.Action1
import rx.functions.Func1
import com.google.gson.reflect.TypeToken
import rx.Observable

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
    /**
     * Receives SectionsLoaded from fetchFavorites after a network fetch and from syncFavorites;
     * the init block below is one subscriber.
     */
    @JvmField val updates = BufferedSubject<FavoritesAction>()

    /**
     * Grows with every fetched Section, so later fetches reuse the same instances; it shrinks only
     * on a successful remove or through clearFavorites and setSections.
     */
    private var sections = setOf<Section>()

    init {
        // loaded favorites containing a board without a root topic trigger a sync
        updates.events()
                .filter(Func1<FavoritesAction, Boolean> { it is FavoritesAction.SectionsLoaded && it.sections.any { section -> section.isBoardFeed && section.meta2.rootTopic == null } })
                .debounce(1, TimeUnit.SECONDS, rx.schedulers.Schedulers.computation())
                .doOnNext(Action1<FavoritesAction> {
                    // The one-second debounce above turns a burst of qualifying loads into a
                    // single board fetch, whose result is handed to a BaseSubscriber.
                    FlipboardManager.instance.flapClient2.fetchAllBoards().subscribeIo().subscribe(BaseSubscriber())
                })
                .subscribe()
    }

    /**
     * Defaults to 0 when nothing is stored; every server call sends it, and the cache counts as
     * fresh only while its own version is at least this.
     */
    var version: Int
        get() = userPersister.get(versionKey, Int::class.java) ?: 0
        set(value) = userPersister.put(versionKey, value)

    fun clearFavorites() {
        // Clears the whole persister, including the stored version, so the next read of `version`
        // gives 0.
        userPersister.clear()
        sections = emptySet()
    }

    fun reloadFavorites(): Observable<List<Section>> {
        // With the list gone, the next fetch cannot be served from the cache and goes to the
        // server.
        userPersister.remove(favoritesKey)
        return fetchFavorites()
    }

    fun fetchFavorites(): Observable<List<Section>> =
            if (FlipboardManager.instance.user.isLoggedIn) {
                // Set only on the network path, so a cache hit never emits SectionsLoaded.
                var notifyOnResult = false
                Observable.fromCallable(Callable { loadFromCache() }).subscribeIo().flatMap(Func1 { cached: FavoritesWithVersion? ->
                    if (cached?.value != null && cached.version >= version)
                        Observable.just<List<TocSection>>(cached.value)
                    else {
                        FlipboardManager.instance.flapClient2.client.getFavorites(version)
                                .doOnNext(Action1<FavoritesResponse> {
                                    // When results are null, the cache and version stay as they
                                    // are, and the map below falls back to the cached list or an
                                    // empty one.
                                    if (it.results != null) {
                                        userPersister.put(favoritesKey, FavoritesWithVersion(it.results, it.version))
                                        version = it.version
                                    }
                                    notifyOnResult = true
                                })
                                .map(Func1<FavoritesResponse, List<TocSection>> { it.results ?: cached?.value ?: listOf() })
                    }
                }).map(Func1<List<TocSection>, List<Section>> {
                    // Reuses the user's own Section first, then one already in `sections` with the
                    // same remoteid, and creates a new Section only if neither is found.
                    it.map {
                        (FlipboardManager.instance.user.findSection(it.remoteid)
                                ?: sections.firstOrNull { section -> section.tocSection.remoteid == it.remoteid }
                                ?: Section(it)).also {
                            sections += it
                        }
                    }
                }).doOnNext(Action1<List<Section>> {
                    it.forEach { it.userId = true }
                    if (notifyOnResult)
                        FavoritesRepository.updates.emit(FavoritesAction.SectionsLoaded(it))
                })
            } else
                Observable.just<List<Section>>(emptyList())

    private fun loadFromCache(): FavoritesWithVersion? {
        val type = object : TypeToken<FavoritesWithVersion>() {}.type
        return try {
            // The element casts below make a bad entry throw here, so it ends in the catch and is
            // treated as a cache miss.
            userPersister.get<FavoritesWithVersion>(favoritesKey, type).also { cached ->
                // every deserialized entry has to be a non-null TocSection
                cached?.value?.forEach { it as TocSection }
            }
        } catch (e: Exception) {
            // Errors are logged and return null, which sends fetchFavorites to the server.
            e.printStackTrace()
            null
        }
    }

    @JvmStatic fun getCachedData() = userPersister.dump()

    fun syncFavorites() {
        // Unlike fetchFavorites, this always asks the server, whatever the cache holds.
        val favorites = FlipboardManager.instance.flapClient2.client.getFavorites(version)
                .subscribeIo()
                .doOnNext(Action1<FavoritesResponse> {
                    if (it.results != null) {
                        userPersister.put(favoritesKey, FavoritesWithVersion(it.results, it.version))
                        version = it.version
                        // The cache now matches `version`, so this fetch is served from the cache
                        // and does not notify, which is why it emits SectionsLoaded itself.
                        val loaded = fetchFavorites()
                                .doOnNext(Action1<List<Section>> {
                                    updates.emit(FavoritesAction.SectionsLoaded(it))
                                })
                        loaded.subscribe(BaseSubscriber())
                    }
                })
        favorites.subscribe(BaseSubscriber())
    }

    /**
     * Matches through matchesRemoteId and returns null when no section matches.
     */
    fun findSection(sectionId: String) = sections.firstOrNull { it.matchesRemoteId(sectionId) }

    /**
     * Compares with sameAs, not object equality.
     */
    fun containsSection(section: Section) = sections.any { it.sameAs(section) }

    fun getSections(): Set<Section> {
        return sections
    }

    fun setSections(sections: Set<Section>) {
        this.sections = sections
    }

    private fun handleResponse(request: Observable<AddFavoritesResponse>): Observable<List<Section>> =
            request.subscribeIo().doOnNext(Action1<AddFavoritesResponse> { response ->
                if (!response.success) {
                    // On failure the server may include the current favorites, which are stored
                    // with their version before the error ends the stream and skips the reload.
                    response.favorites?.let {
                        userPersister.put(favoritesKey, FavoritesWithVersion(it.results, it.version))
                        version = it.version
                    }
                    // maxReached maps to InvalidStateException and any other failure to
                    // IllegalStateException.
                    throw if (response.maxReached) InvalidStateException() else IllegalStateException()
                }
            }).flatMap(Func1<AddFavoritesResponse, Observable<List<Section>>> {
                reloadFavorites()
            })

    fun addFavorite2(sectionToAdd: Section, from: String): Observable<List<Section>> {
        // Usage is submitted before the request, so it is recorded even if adding fails.
        trackUsage(sectionToAdd, EventAction.favorite, from)

        return FlipboardManager.instance.flapClient2.client.addFavorite(version,
                sectionToAdd.tocSection.remoteid,
                sectionToAdd.displayTitle, sectionToAdd.tocSection.imageUrl).let {
            handleResponse(it)
        }
    }

    fun addFavorites(sectionsToAdd: List<Section>, from: String): Observable<List<Section>> {
        // One usage event is sent per section, but all ids go in a single request.
        sectionsToAdd.forEach {
            trackUsage(it, EventAction.favorite, from)
        }

        return FlipboardManager.instance.flapClient2.client.addFavorites(version,
                sectionsToAdd.map { it.tocSection.remoteid }).let {
            handleResponse(it)
        }
    }

    fun removeFavorites(sectionsToRemove: Iterable<Section>, from: String): Observable<List<Section>> {
        sectionsToRemove.forEach {
            trackUsage(it, EventAction.unfavorite, from)
        }

        return FlipboardManager.instance.flapClient2.client.removeFavorites(version,
                sectionsToRemove.map { it.tocSection.remoteid })
                .subscribeIo().doOnNext(Action1<FlapObjectResult<*>> {
                    // Only a successful result drops the sections locally, yet the reload below
                    // runs for any result.
                    if (it.success) sections -= sectionsToRemove
                }).flatMap(Func1<FlapObjectResult<*>, Observable<List<Section>>> {
                    reloadFavorites()
                })
    }

    fun moveFavorite2(fromIndex: Int, toIndex: Int): Observable<List<Section>> =
            FlipboardManager.instance.flapClient2.client.moveFavorite(version, fromIndex, toIndex).subscribeIo().flatMap(Func1<FlapObjectResult<*>, Observable<List<Section>>> {
                reloadFavorites()
            })

    private fun trackUsage(section: Section, action: EventAction, from: String) {
        UsageEvent.create(action, EventCategory.section).also {
            it.set(section_id, section.tocSection.remoteid)
            it.set(nav_from, from)
            it.set(type, section.tocSection.feedType)
            // ad_id is set only when count is positive.
            if (section.count > 0) {
                it.set(ad_id, section.count)
            }
            it.set(ad_type, section.sectionKey)
            it.set(referring_section_id, section.name)
        }.submit()
    }

    /**
     * This object emits only SectionsLoaded.
     */
    sealed class FavoritesAction {
        class SectionsLoaded(val sections: List<Section>) : FavoritesAction()
        class SectionAdded(val remoteId: String) : FavoritesAction()
        class SectionRemoved(val remoteId: String) : FavoritesAction()
    }
}
