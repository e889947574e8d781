package flipboard.model

import android.support.v4.util.ArrayMap
import flipboard.base.BaseModel
import java.util.regex.Pattern

/**
 * Keyword patterns are compiled lazily per language code and cached in regexMap.
 */
class BrandSafetyKeys(val domains: Set<String> = setOf(), private val keywords: Map<String, Set<String>> = mapOf()) : BaseModel() {
    // ArrayMaps are not threadsafe, methods are synchronized
    private val regexMap = ArrayMap<String, Pattern>()

    /**
     * Each keyword is quoted and bounded by word breaks, matched case-insensitively; "ad" matches
     * "Ad" but not "bad".
     */
    private fun asRegexPattern(collection: Collection<String>) =
            "(?i)${collection.joinToString("|") { "\\b${Pattern.quote(it)}\\b" }}".toPattern()

    /**
     * A language with no keywords gets a pattern that matches nothing, which is still cached.
     */
    @Synchronized fun getRegexForLanguage(languageCode: String): Pattern {
        val values = keywords[languageCode] ?: setOf()
        return (regexMap[languageCode] ?: (if (values.isEmpty()) "(?!)".toPattern() else asRegexPattern(values)).apply { regexMap.put(languageCode, this) })
    }
}
