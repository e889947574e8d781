/*
 * Stores serialized objects as files, one per key, in a single directory. Every overriding method
 * is synchronized on the instance, so calls through this object from different threads do not
 * interleave. put writes through a temporary file, get deserializes with the caller's type, and
 * dump walks the directory, decodes names back into keys and reads each file as Any.
 */
package flipboard.toolbox.memcache

import flipboard.base.GsonSerializer
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.lang.reflect.Type
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * An object cache on disk: each object is one file in [dir], written by [serializer]. The file
 * name is the URL-encoded key, so keys holding "/" (section ids) stay in the directory and
 * [dump] can give the keys back.
 */
class FileObjectCache(private val dir: File, private val serializer: GsonSerializer) : ObjectCache {

    /**
     * URLEncoder turns "/" into "%2F" and a space into "+", so "sections/a b" is stored as the
     * file "sections%2Fa+b", which URLDecoder in dump turns back.
     */
    private fun fileFor(key: String) = File(dir, URLEncoder.encode(key, "UTF-8"))

    /**
     * Writes to a temporary file first and renames it over the old one, so a reader never sees a
     * half-written object.
     */
    @Synchronized
    override fun put(key: String, obj: Any) {
        val file = fileFor(key)
        // The ".tmp" suffix is what dump filters out, so any file whose name ends that way is
        // never listed as a key.
        val tmp = File(dir, file.name + ".tmp")
        FileOutputStream(tmp).use { serializer.serialize(obj, it) }
        // renameTo may refuse to replace an existing file, so the old file is deleted and the
        // rename is tried once more.
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }

    override fun <T : Any> get(key: String, type: Class<T>): T? = get<T>(key, type as Type)

    /** Null when the key has no file or the file cannot be read as the type. */
    @Synchronized
    override fun <T : Any> get(key: String, type: Type): T? {
        val file = fileFor(key)
        if (!file.exists()) {
            return null
        }
        return try {
            FileInputStream(file).use { serializer.deserialize<T>(it, type) }
        } catch (e: Exception) {
            null
        }
    }

    /** Every readable entry, read back as plain JSON values (maps, lists, strings, numbers). */
    @Synchronized
    override fun dump(): Map<String, Any> {
        val result = LinkedHashMap<String, Any>()
        // A missing or unreadable directory gives a null listing and so an empty map, and files
        // that fail to read are left out.
        dir.listFiles()?.filter { !it.name.endsWith(".tmp") }?.forEach { file ->
            val key = URLDecoder.decode(file.name, "UTF-8")
            get<Any>(key, Any::class.java)?.let { result[key] = it }
        }
        return result
    }

    @Synchronized
    override fun remove(key: String) {
        fileFor(key).delete()
    }

    @Synchronized
    override fun clear() {
        // Deletes every file in the directory, temporary files included, but not the directory
        // itself.
        dir.listFiles()?.forEach { it.delete() }
    }
}
