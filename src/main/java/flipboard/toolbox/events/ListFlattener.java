/*
 * Wraps Observable.from, so each list becomes a stream that emits its items and completes; an
 * empty list completes at once without items.
 */
package flipboard.toolbox.events;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;

/** For flatMap/concatMap: turns a list into a stream of its items, in order. */
public class ListFlattener<T> implements Func1<List<T>, Observable<T>> {
    @Override
    public Observable<T> call(List<T> items) {
        return Observable.from(items);
    }
}
