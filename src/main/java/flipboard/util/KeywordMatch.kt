/*
 * Carries the regex match that marked an item unsafe.
 */
package flipboard.util

class KeywordMatch(val keyword: String) : SafetyResult()
