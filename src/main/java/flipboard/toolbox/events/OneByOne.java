package flipboard.toolbox.events;

import java.util.List;

import rx.Observable;

/**
 * For compose: a stream of lists becomes a stream of their items, one at a time, keeping the
 * order of the lists and of the items in each.
 */
public class OneByOne<T> implements Observable.Transformer<List<T>, T> {
    @Override
    public Observable<T> call(Observable<List<T>> lists) {
        return lists.concatMap(new ListFlattener<T>());
    }
}
