/*
 * Maps each item to Observable.just(item) through concatMap, which leaves values unchanged. The
 * effect comes only from concatMap subscribing to one inner stream at a time, which keeps order
 * and spaces out upstream requests.
 */
package flipboard.toolbox.events;

import rx.Observable;
import rx.functions.Func1;

/**
 * For compose: passes the items on one at a time, in order; the next item is asked for only once
 * the one before it has been passed on.
 */
public class OneByOne<T> implements Observable.Transformer<T, T> {
    @Override
    public Observable<T> call(Observable<T> items) {
        return items.concatMap(new Func1<T, Observable<T>>() {
            @Override
            public Observable<T> call(T item) {
                return Observable.just(item);
            }
        });
    }
}
