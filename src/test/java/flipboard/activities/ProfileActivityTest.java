package flipboard.activities;

import static flipboard.app.Screens.awaitTrue;

import android.app.Activity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import flipboard.app.Screens;
import flipboard.app.SignIn;

/** J35: the profile page shows the signed-in user and the magazines she owns. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Test
    public void theProfileShowsTheUserAndHerMagazines() throws Exception {
        SignIn.existing("alice@example.com", "alice-pass");
        // As the home carousel's profile page opens it.
        Activity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        awaitTrue(() -> Screens.texts(profile).containsAll(Arrays.asList("Alice Example", "@alice", "Space Notes")));
    }
}
