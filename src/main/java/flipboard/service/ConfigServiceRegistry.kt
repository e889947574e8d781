/*
 * Keeps lookup tables of configured services parsed from the watched services.json file. They are
 * rebuilt on every change the file's observable emits and once when the object is first used. New
 * maps are built locally and assigned to the fields only once complete, so unreadable or
 * unparsable content leaves the previous tables in place. The getters return empty collections
 * until the first successful parse.
 */
package flipboard.service

import flipboard.base.JsonParser
import flipboard.model.ConfigService
import flipboard.model.ConfigServices

object ConfigServiceRegistry {
    private var servicesById: Map<String, ConfigService>? = null
    private var servicesByDomain: Map<String, ConfigService>? = null
    private var readLaterServices: List<ConfigService>? = null

    init {
        val file = FlipboardManager.instance.getWatchedFile("services.json")
        file.observe().doOnNext { reload(it) }.subscribe();
        // The first read comes after subscribing: a fetch that getWatchedFile started and that ends
        // before the subscription is read here rather than missed.
        reload(file)
    }

    @JvmStatic
    @Synchronized
    fun reload(file: WatchedFile) {
        ConfigServiceRegistry.parseServices(file)
    }

    @JvmStatic
    private fun parseServices(file: WatchedFile) {
        val json = file.readContents()
        if (json != null) {
            val services = JsonParser.fromJson(json, ConfigServices::class.java)
            if (services != null) {
                // Insertion-ordered maps keep the file's order, and a repeated id or domain keeps
                // the last service seen. For example, services A with domains [x, y] followed by B
                // with [y] leave y mapped to B.
                val byId = LinkedHashMap<String, ConfigService>()
                val byDomain = LinkedHashMap<String, ConfigService>()
                for (service in services.services) {
                    service.fromServer = true
                    byId.put(service.id, service)
                    val domains = service.contentDomainURLs
                    if (domains != null) {
                        for (domain in domains) {
                            byDomain.put(domain, service)
                        }
                    }
                }

                // Read-later services are added after the main list, so one that shares an id with
                // a main service replaces it in byId; these services are not marked fromServer.
                if (services.readLaterServices != null) {
                    for (service in services.readLaterServices!!.iterator()) {
                        byId.put(service.id, service)
                    }
                }

                readLaterServices = services.readLaterServices
                servicesById = byId
                servicesByDomain = byDomain
            }
        }
    }

    /**
     * Exposed to Java as getServicesById; an empty map stands in until a parse succeeds.
     */
    @JvmStatic @get:JvmName("getServicesById")
    val servicesById2: Map<String, ConfigService>
        get() = servicesById ?: emptyMap()

    @JvmStatic @get:JvmName("getServicesByDomain")
    val servicesByDomain2: Map<String, ConfigService>
        get() = servicesByDomain ?: emptyMap()

    @JvmStatic @get:JvmName("getReadLaterServices")
    val readLaterServices2: List<ConfigService>
        get() = readLaterServices ?: emptyList()
}
