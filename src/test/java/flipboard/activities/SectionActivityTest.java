/*
 * Opens sections through the app's own section intent and checks two behaviours of their FlipView
 * pager. open launches the app first, so there is an activity to build the intent from. One test
 * keeps flipping to the last page until a Follow Science item shows. The other creates a magazine
 * with one post and opens it, then posts a second item and drags down the first page; the new post
 * must appear there.
 */
package flipboard.activities;

import static flipboard.app.Screens.awaitTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import flipboard.app.Screens;
import flipboard.app.SignIn;
import flipboard.flip.FlipView;
import flipboard.service.FlapNetwork;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FlipboardIntents;

/** A section's screen: its pages, flipped through, and a pull on its first page. */
@RunWith(RobolectricTestRunner.class)
public class SectionActivityTest {

    private static SectionActivity open(String sectionId) throws Exception {
        Activity start = Screens.launch();
        return Robolectric.buildActivity(SectionActivity.class, FlipboardIntents.createSectionIntent(start, sectionId, "test")).setup().get();
    }

    @Test
    public void theTechnologySectionFlipsToItsPageThatLinksToScience() throws Exception {
        SectionActivity screen = open("flipboard/topic%2Ftechnology");
        Section section = screen.sectionFragment.sectionView.getSection();
        // Waits until items exist and the section's updating flag is clear, so the page count read
        // next comes from a finished load.
        awaitTrue(() -> !section.getItems().isEmpty() && !section.updating.get());
        FlipView pager = screen.sectionFragment.sectionView.getFlipPager();
        // The last page holds the section item "Follow Science" (it crashed on a link of the wrong type).
        // (flipped again while the pages are still being made from the items)
        awaitTrue(() -> {
            pager.flipTo(pager.getAdapter().getCount() - 1, false);
            return Screens.texts(screen).contains("Follow Science");
        });
    }

    @Test
    public void pullingTheFirstPageDownRefreshesTheSection() throws Exception {
        Screens.launch();
        SignIn.signUp("p10-refresh@example.com");
        FlapNetwork client = FlipboardManager.getInstance().getFlapClient2().getClient();
        // The magazine's remoteid serves as the section id passed to open.
        String mag = client.createMagazine("Pond", "Notes", "public").toBlocking().first().getMagazine().remoteid;
        client.compose("A frog", "flipboard", "https://pond.example.org/frog", null, Collections.singletonList(mag), null).toBlocking().first();
        SectionActivity screen = open(mag);
        Section section = screen.sectionFragment.sectionView.getSection();
        // Waiting for the first post and a finished update means the second post is made after the
        // initial fetch, so only a refresh can show it.
        awaitTrue(() -> Screens.texts(screen).contains("A frog") && !section.updating.get());
        client.compose("A heron", "flipboard", "https://pond.example.org/heron", null, Collections.singletonList(mag), null).toBlocking().first();

        // A finger drag down the first page over-flips it.
        FlipView pager = screen.sectionFragment.sectionView.getFlipPager();
        // The drag runs down the pager's centre line from 5% to 95% of its height; on a
        // 1000-pixel-high pager that is y 50 to 950.
        float x = pager.getWidth() / 2f, top = pager.getHeight() * 0.05f, bottom = pager.getHeight() * 0.95f;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, top, 0));
        // Ten equal steps 30 ms apart, each followed by an idle so the pager handles them as a
        // live drag. At i = 5 the finger is halfway, y 500 in that example.
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x, top + (bottom - top) * i / 10, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The up event at 400 ms ends the gesture at the bottom, after the last move at 300 ms.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, bottom, 0));
        // The new story shows on the first page, where the pull was.
        awaitTrue(() -> Screens.texts(screen).contains("A heron"));
    }
}
