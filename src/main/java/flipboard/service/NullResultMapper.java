/*
 * Replaces whatever it receives with null; StringFetcher uses it with onErrorReturn, so a failed
 * image load gives null instead of an error.
 */
package flipboard.service;

import rx.functions.Func1;

/**
 * Maps every loaded result to null.
 */
final class NullResultMapper implements Func1 {
    final StringFetcher fetcher;

    NullResultMapper(StringFetcher fetcher) {
        this.fetcher = fetcher;
    }

    @Override
    public Object call(Object o) {
        return null;
    }
}
