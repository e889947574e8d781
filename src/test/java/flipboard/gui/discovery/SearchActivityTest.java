/*
 * Robolectric tests of the search screen, opened from home through FlipboardIntents.openSearch.
 * One test starts the search with the Enter key. The other only types and moves the main looper's
 * clock until the server's result shows, then checks that a followed section matching the text is
 * listed too.
 */
package flipboard.gui.discovery;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import flipboard.app.R;
import flipboard.app.Screens;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FlipboardIntents;

/** J30: the search screen asks the server and lists the sections found. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Test
    public void enterSearchesTheServerAndListsTheSectionsFound() throws Exception {
        Activity home = Screens.launch();
        FlipboardIntents.openSearch(home, null);
        // The intent is checked to be for SearchActivity before that activity is built from it.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        Activity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();

        EditText box = search.findViewById(R.id.searchEditText);
        box.setText("daily");
        // Only the key-down event is sent, and it is enough for the box to start the search.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        awaitTrue(() -> Screens.texts(search).contains("The Daily Example"));
    }

    @Test
    public void aFollowedSectionThatMatchesWhatIsTypedIsListedUnderFollowing() throws Exception {
        Activity home = Screens.launch();
        // The section is followed before search opens, so it is among the user's sections when the
        // matches are listed.
        FlipboardManager.getInstance().getUser().followSection(new Section("flipboard/topic%2Fdaily-bread", "topic", "Daily Bread", "flipboard", null, false), true, false, "test", null, null);
        FlipboardIntents.openSearch(home, null);
        Activity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();

        ((EditText) search.findViewById(R.id.searchEditText)).setText("daily"); // typed, then a pause: the search starts by itself
        awaitTrue(() -> {
            // Each poll moves the clock 500 ms ahead, so the delayed search runs once its pause
            // has passed. Without this the search would never start.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return Screens.texts(search).contains("The Daily Example");
        });
        List<String> texts = Screens.texts(search);
        // The followed section is listed by its title in capitals with a leading "#". The texts
        // are shown if the check fails.
        assertTrue(texts.toString(), texts.contains("#DAILY BREAD")); // under the FOLLOWING header
    }
}
