/*
 * Checks that ListFlattener, used as the function for RxJava's concatMap, turns each emitted list
 * into its items in order, so [1, 2] then [3] becomes 1, 2, 3.
 */
package flipboard.toolbox.events;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import rx.Observable;

public class ListFlattenerTest {

    @Test
    public void listsBecomeTheirItemsInOrder() {
        Observable<List<Integer>> lists = Observable.just(Arrays.asList(1, 2), Arrays.asList(3));
        assertEquals(Arrays.asList(1, 2, 3), lists.concatMap(new ListFlattener<Integer>()).toList().toBlocking().single());
    }
}
