package flipboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import flipboard.activities.LaunchActivity;
import flipboard.gui.board.HomeCarouselActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launchOnAPhoneOpensTheHomeCarousel() {
        // The application and CoreInitializer come up with the manifest; the launcher hands on.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(HomeCarouselActivity.class.getName(), next.getComponent().getClassName());
        HomeCarouselActivity home = Robolectric.buildActivity(HomeCarouselActivity.class, next).setup().get();
        assertFalse(home.isFinishing());
        assertEquals(TestFlipboardApplication.class, home.getApplication().getClass());
    }
}
