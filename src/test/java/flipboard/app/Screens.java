/*
 * Drives and inspects screens under Robolectric. launch and link start activities and follow the
 * intents they fire, because Robolectric only records starts. shown, find, shownText, texts and
 * tap walk the decor view tree depth-first in child order. awaitTrue is the shared wait: it pumps
 * the main looper until a condition holds. shown, texts and tap idle the main looper first or
 * afterwards so that posted work has run.
 */
package flipboard.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import flipboard.activities.LaunchActivity;
import flipboard.service.FlipboardUrlHandler;

/** Starts the app as its launcher does, and reads what a screen shows. */
public final class Screens {

    private Screens() {
    }

    /** Starts LaunchActivity and each screen it hands on to; returns the last one started. */
    @SuppressWarnings("unchecked")
    public static Activity launch() throws Exception {
        Activity screen = start(Robolectric.buildActivity(LaunchActivity.class));
        Intent next;
        // Each started activity may itself start another, as the launcher hands on, so the loop
        // follows the chain until a screen starts nothing.
        while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
            // The intent names the class only as a string, so it is loaded by name, and the cast
            // is unchecked.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            screen = start(Robolectric.buildActivity(type, next));
        }
        return screen;
    }

    /** Opens a link as the system hands it to the app (FlipboardUrlHandler); returns the screen it opens (a short link's once lengthened). */
    @SuppressWarnings("unchecked")
    public static Activity link(String uri) throws Exception {
        // Only created; the handler may start its target later, for example after lengthening a
        // short link, hence the wait below.
        Activity handler = Robolectric.buildActivity(FlipboardUrlHandler.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).create().get();
        // peek leaves the intent on the record so that the next line can take it.
        awaitTrue(() -> shadowOf(handler).peekNextStartedActivity() != null);
        Intent next = shadowOf(handler).getNextStartedActivity();
        return start(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next));
    }

    /** The first view of the type that the screen shows. */
    public static <T extends View> T shown(Activity screen, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        return find(screen.getWindow().getDecorView(), type);
    }

    /** The first view of the type shown under view. */
    public static <T extends View> T find(View view, Class<T> type) {
        // A view that is not shown hides its whole subtree, so the search prunes here.
        if (!view.isShown()) {
            return null;
        }
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown text under root (its nearest view that takes clicks, or its list row); false when no such text is shown. */
    public static boolean tap(View root, String text) {
        TextView view = shownText(root, text);
        if (view == null) {
            return false;
        }
        View target = view;
        // Climbs from the text to the nearest ancestor with a click listener; when a ListView is
        // met first, the text's row is clicked as an item instead.
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
            if (target.getParent() instanceof ListView) {
                ListView list = (ListView) target.getParent();
                // The position comes from the row view, so a text inside any row clicks that row's
                // item.
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
            target = (View) target.getParent();
        }
        // When no ancestor has a listener, the climb stops at the root and the click goes to that
        // view.
        target.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** The first text view under view that shows the text. */
    public static TextView shownText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        // contentEquals compares characters only, so a styled text matches its plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = shownText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Creates the screen, and shows it unless it finished in onCreate (as Android does). */
    private static Activity start(ActivityController<? extends Activity> controller) {
        controller.create();
        // An activity that finishes in onCreate, such as the launcher handing on, is not started
        // or shown.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    /** The texts the screen shows, top to bottom. */
    public static List<String> texts(Activity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Checks only this view's own visibility, not isShown; an INVISIBLE or GONE view and all
        // its children are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so list indexes count only visible, non-empty texts in tree
        // order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Runs the main looper while the app's background calls finish, until the condition holds. */
    public static void awaitTrue(Callable<Boolean> condition) throws Exception {
        // The deadline is 30 seconds from the call; a condition that is already true returns
        // without idling.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs posted main-thread work, and the 20 ms sleep leaves time for background
            // threads to post their results.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
