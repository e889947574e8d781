/*
 * Exercises FlipView with a five-page adapter whose pages are bare views tagged with their
 * position. Pages records in live the positions the view has instantiated and not yet destroyed,
 * so the tests can see which pages FlipView keeps alive as the current item and the offscreen
 * limit change. setUp builds a fresh view and adapter for each test.
 */
package flipboard.flip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlipViewTest {

    /** Pages are plain views tagged with their position. */
    static class Pages extends FlipAdapter {
        final Context context;
        final int count;
        /**
         * Holds the positions currently instantiated. destroyItem removes by the Integer tag,
         * which is typed as Object, so remove(Object) drops the value, not the entry at that
         * index.
         */
        final List<Integer> live = new ArrayList<>();

        Pages(Context context, int count) {
            this.context = context;
            this.count = count;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = new View(context);
            page.setTag(position);
            container.addView(page);
            live.add(position);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, Object object) {
            container.removeView((View) object);
            live.remove(((View) object).getTag());
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is its own key, so a view matches an object only when they are the same
            // reference.
            return view == object;
        }
    }

    FlipView flipView;
    Pages pages;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        flipView = new FlipView(context);
        pages = new Pages(context, 5);
        flipView.setAdapter(pages);
    }

    @Test
    public void pagesThroughTheAdapterPagesAndReportsEachChange() {
        final List<Integer> changes = new ArrayList<>();
        flipView.addOnPageChangeListener(new FlipView.OnPageChangeListener() {
            @Override
            public void onPageChanged(int position, boolean settling) {
                changes.add(position);
            }
        });
        flipView.flipNext();
        flipView.flipNext();
        flipView.flipPrevious();
        // flipTo jumps straight to the last page. The following flipNext has no page after it, so
        // it reports no change and the position stays at 4.
        flipView.flipTo(4, false);
        flipView.flipNext();

        assertEquals(4, flipView.getCurrentItem());
        assertEquals(4, flipView.getCurrentView().getTag());
        assertEquals(java.util.Arrays.asList(1, 2, 1, 4), changes);
    }

    @Test
    public void keepsOnlyPagesWithinTheOffscreenLimit() {
        // At item 2, one page on either side stays live, giving 1, 2 and 3. The list is sorted
        // because creation order is not under test.
        flipView.setCurrentItem(2);
        assertEquals(java.util.Arrays.asList(1, 2, 3), sorted(pages.live));
        flipView.setOffscreenPageLimit(0);
        // With a limit of 0 only the current page stays. The neighbours leave live through
        // destroyItem.
        assertEquals(java.util.Collections.singletonList(2), pages.live);
        // Removing the adapter destroys every remaining page and leaves no current view.
        flipView.setAdapter(null);
        assertNull(flipView.getCurrentView());
        assertEquals(0, pages.live.size());
    }

    static List<Integer> sorted(List<Integer> list) {
        List<Integer> copy = new ArrayList<>(list);
        java.util.Collections.sort(copy);
        return copy;
    }
}
