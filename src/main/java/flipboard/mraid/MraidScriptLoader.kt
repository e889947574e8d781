/*
 * Reads the mraid.js asset as UTF-8 text once and keeps it in memory. The method is synchronized,
 * so concurrent first calls read the asset only once, and a failed read is cached as an empty
 * script and never retried.
 */
package flipboard.mraid

import android.content.Context

import java.io.IOException
import java.nio.charset.StandardCharsets

object MraidScriptLoader {
    private var cachedScript: String? = null

    @Synchronized
    fun loadScript(context: Context): String {
        if (cachedScript == null) {
            try {
                cachedScript = context.assets.open("mraid.js")
                        .use { it.bufferedReader(StandardCharsets.UTF_8).readText() }
            } catch (e: IOException) {
                e.printStackTrace()
                cachedScript = ""
            }
        }
        return cachedScript!!

    }
}
