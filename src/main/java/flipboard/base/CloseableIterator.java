/*
 * Adds close so a caller can stop early and still release the source.
 */
package flipboard.base;

import java.util.Iterator;

/**
 * An iterator over values read from an open source; close() releases that source.
 */
public interface CloseableIterator<T> extends Iterator<T> {

    void close();
}
