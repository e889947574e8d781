package flipboard.toolbox

/**
 *  An object pool class, which allows objects to be reused, so that the same object can be reused
 *  by the next caller.
 *
 *  This is useful in case several objects of the same type are OK to be used interchangably.
 */
class ObjectPool2 {
    private val capacity = 6
    val items: ArrayList<Any> = ArrayList(capacity + 1)

    /**
     * Recycles an object for later reuse.
     */
    @Synchronized
    fun recycle(reusable: Any) {
        items.add(reusable)
        // Holds at most six items; the seventh add evicts the oldest at index 0.
        if (items.size > capacity) {
            items.removeAt(0)
        }
    }
}
