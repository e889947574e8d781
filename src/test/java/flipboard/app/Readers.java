/*
 * Helpers for tests that need their own account or feeds. signUp clears the account state,
 * launches the app and signs up. staticFiles polls until the served configuration files arrive,
 * re-running the delayed start every two seconds. feed refreshes one section from the server and
 * waits for it to settle.
 */
package flipboard.app;

import static flipboard.app.Screens.awaitTrue;

import java.util.concurrent.Callable;

import flipboard.activities.FlipboardActivity2;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;

/** A reader of one's own: a new account on a fresh install, and the feeds it reads. */
public final class Readers {

    private Readers() {
    }

    /** Signs up the email on a fresh install, as the first launch does; returns the screen in front. */
    public static FlipboardActivity2 signUp(String email) throws Exception {
        // Clearing first makes the sign-up hit a first-launch state, whatever earlier tests left
        // behind.
        FlipboardManager.getInstance().clearUserData();
        FlipboardManager.getInstance().resetAccountState();
        FlipboardActivity2 screen = (FlipboardActivity2) Screens.launch();
        SignIn.signUp(email);
        // Sign-up returns before the config files are loaded, so this waits for the "flipboard"
        // service entry before callers use it.
        awaitTrue(() -> FlipboardManager.getInstance().hasConfigService("flipboard")); // services.json is in
        return screen;
    }

    /**
     * Waits until the served static files (services.json, dynamicStrings.json...) are in, fetching them again as
     * the app does ten seconds after its start.
     */
    public static void staticFiles(Callable<Boolean> fetched) throws Exception {
        // A one-element array lets the lambda update the next-retry time; starting at 0 makes the
        // first poll fetch at once.
        long[] next = {0};
        awaitTrue(() -> {
            if (System.currentTimeMillis() >= next[0]) {
                // Throttles the re-fetch: at the 20 ms poll rate it runs about once every 100
                // polls, not on every poll.
                next[0] = System.currentTimeMillis() + 2000;
                new FlipboardManager.DelayedStart(FlipboardManager.getInstance()).run();
            }
            return fetched.call();
        });
    }

    /** The section with its feed loaded from the server, as a section screen loads it. */
    public static Section feed(String remoteid) throws Exception {
        Section section = new Section(remoteid, "topic", "Feed", "flipboard", null, false);
        // The second argument is true here, whereas VideoActivityTest uses the limited refresh.
        SectionUpdater.refreshSection(section, true);
        // Waits for items to be present and for updating to be cleared; an empty feed never passes
        // and ends in awaitTrue's timeout.
        awaitTrue(() -> !section.getItems().isEmpty() && !section.updating.get());
        return section;
    }
}
