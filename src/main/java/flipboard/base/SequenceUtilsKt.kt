/*
 * Reads every element of a closeable iterator into a list, then closes the iterator.
 */
package flipboard.base

fun <T> CloseableIterator<T>.toList(): List<T> {
    val list = asSequence().toList()
    close()
    return list
}
