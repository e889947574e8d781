/*
 * Two profile checks driven through the screens. First, a signed-in seeded user's own
 * ProfileActivity must show her name, handle and magazine title. Second, a fresh account reaches
 * another user's profile by tapping her in the find-people list: each next screen is built from
 * the intent the previous one started, first in GenericFragmentActivity, then in SectionActivity.
 * Flipping that profile's FlipView to its second page must bring a later item's text into view.
 */
package flipboard.activities;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import flipboard.app.Screens;
import flipboard.app.SignIn;
import flipboard.flip.FlipView;
import flipboard.util.FlipboardIntents;

/** J35: the profile page shows the signed-in user and the magazines she owns; another user's profile shows her magazine and flips. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Test
    public void theProfileShowsTheUserAndHerMagazines() throws Exception {
        SignIn.existing("alice@example.com", "alice-pass");
        // As the home carousel's profile page opens it.
        Activity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        awaitTrue(() -> Screens.texts(profile).containsAll(Arrays.asList("Alice Example", "@alice", "Space Notes")));
    }

    @Test
    public void anotherUsersProfileShowsHerMagazineAndFlips() throws Exception {
        Activity screen = SignIn.newAccount("n35@example.com");
        // Alice, as the find-people list shows her.
        FlipboardIntents.startFindPeople(screen, null, "test");
        // The intent is read from the starting screen's shadow, so the people list opens exactly
        // as the app asked.
        Activity people = Robolectric.buildActivity(GenericFragmentActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        awaitTrue(() -> Screens.texts(people).contains("Alice Example"));
        // Screens.tap returns whether a view with that text was found and tapped.
        assertTrue(Screens.tap(people.getWindow().getDecorView(), "Alice Example"));
        Activity alice = Robolectric.buildActivity(SectionActivity.class, shadowOf(people).getNextStartedActivity()).setup().get();
        awaitTrue(() -> Screens.texts(alice).contains("Space Notes"));
        // flipTo(1, false) moves to the second page; the boolean is passed as given.
        Screens.shown(alice, FlipView.class).flipTo(1, false);
        awaitTrue(() -> Screens.texts(alice).contains("Which laptop would you buy this year?"));
    }
}
