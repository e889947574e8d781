/*
 * Provides the lazily built, disk-backed persister under the app cache directory and the keys used
 * to store favorites.
 */
package flipboard.io

import flipboard.base.GsonSerializer
import flipboard.service.FlipboardManager
import flipboard.toolbox.memcache.FileObjectCache
import flipboard.toolbox.persist.MemoryBackedPersister
import java.io.File

private val cacheName = "user-data-cache"

/**
 * Built on first access; an existing directory is reused, since the mkdir result is ignored.
 */
val userPersister: MemoryBackedPersister by lazy {
    val file = File(FlipboardManager.instance.appContext.cacheDir, cacheName)
    file.mkdir()
    MemoryBackedPersister(FileObjectCache(file, GsonSerializer()))
}

val versionKey = "version"
val favoritesKey = "favorites"
