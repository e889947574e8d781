/*
 * Sealed root for brand-safety outcomes, such as a keyword match.
 */
package flipboard.util

sealed class SafetyResult
