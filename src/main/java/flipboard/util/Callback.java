/*
 * A single-method callback, so Java and Kotlin callers can pass a lambda.
 */
package flipboard.util;

/**
 * Receives one result, for example each activity or view that a search finds.
 */
public interface Callback<T> {
    void onResult(T result);
}
