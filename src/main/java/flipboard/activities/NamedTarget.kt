package flipboard.activities

/**
 * Common abstraction for navigation targets.
 */
sealed class NamedTarget(val name: String?) {
    /**
     * Every target has a fixed kind of 2, whatever its subclass.
     */
    val kind: Int = 2
}
