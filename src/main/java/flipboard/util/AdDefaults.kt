/*
 * Declares AdDefaults as a SafetyResult subclass with no members of its own.
 */
package flipboard.util

class AdDefaults : SafetyResult() {

}
