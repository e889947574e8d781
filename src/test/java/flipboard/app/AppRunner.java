/*
 * Prints a walk-through of the app instead of asserting anything. It starts the app once as a
 * fresh launch and prints that screen. It then signs in with a seeded account, starts the app
 * again and prints the home screen once its sections have loaded from the local server.
 */
package flipboard.app;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start command: the app under Robolectric, pointed at the server replacement, started
 * from LaunchActivity. It prints each screen it opens and the texts that screen shows: a fresh
 * install opens the first launch; signed in with a seeded account, the next start opens the home
 * screen with that account's sections from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() throws Exception {
        // server() starts the server the first time it is called, so the printed address is the
        // one the application was given.
        System.out.println("server replacement listening on " + TestFlipboardApplication.server().baseUrl());
        show(Screens.launch());
        AppStartTest.signIn("alice@example.com", "alice-pass");
        System.out.println("signed in as alice@example.com");
        Activity home = Screens.launch();
        // More than two texts is the sign that server data has been drawn; the threshold counts
        // texts, not sections.
        Screens.awaitTrue(() -> Screens.texts(home).size() > 2); // the favorites are in from the server
        show(home);
    }

    private static void show(Activity screen) {
        System.out.println("screen: " + screen.getClass().getName() + " (title \"" + screen.getTitle() + "\")");
        for (String text : Screens.texts(screen)) {
            // Newlines are flattened so that each text prints on one indented line.
            System.out.println("  " + text.replace('\n', ' '));
        }
    }
}
