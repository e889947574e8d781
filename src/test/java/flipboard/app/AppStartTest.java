/*
 * Starts the app twice: first on cleared account state, where the launcher should hand on to the
 * first-launch cover, and then after a sign-in, where it should reach the home carousel. Sections
 * from the server should appear on the carousel only after loading finishes. Each run goes through
 * Screens.launch, which follows the chain of started activities to the last one.
 */
package flipboard.app;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import flipboard.activities.FirstLaunchCoverActivity;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.service.FlipboardManager;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void aFreshInstallOpensTheFirstLaunchAndASignedInUserTheHomeWithTheFollowedSections() throws Exception {
        // A fresh install: the state a sign out (LogOutActivity) also returns to.
        FlipboardManager.getInstance().clearUserData();
        // Both resets are needed before the launch; without them, account state left by an earlier
        // test would send the launcher straight home.
        FlipboardManager.getInstance().resetAccountState();
        // The application and CoreInitializer come up with the manifest; the launcher hands on.
        Activity first = Screens.launch();
        assertEquals(FirstLaunchCoverActivity.class, first.getClass());
        // Confirms that Robolectric picked the test application, which points the app at the local
        // server; otherwise the later server assertions would not hold.
        assertEquals(TestFlipboardApplication.class, first.getApplication().getClass());

        // signIn also marks the first launch as done, which is what makes the next launch go home.
        signIn("alice@example.com", "alice-pass");
        Activity home = Screens.launch();
        assertEquals(HomeCarouselActivity.class, home.getClass());
        // The carousel's titles, as the home screen writes them.
        awaitTrue(() -> Screens.texts(home).containsAll(java.util.Arrays.asList("SCIENCE", "TECHNOLOGY")));
        // Its first page ("For you") shows the cover stories, from the sections followed (it said "Nothing here yet").
        awaitTrue(() -> Screens.texts(home).get(0).startsWith("The night sky over the desert"));
    }

    /** Signs in as the first launch's sign-in does, which completes the first launch. */
    static void signIn(String email, String password) throws Exception {
        SignIn.signIn(email, password);
        // Must run after a successful sign-in; SignIn.signIn asserts success before this line is
        // reached.
        FlipboardManager.getInstance().onFirstLaunchLogin();
    }
}
