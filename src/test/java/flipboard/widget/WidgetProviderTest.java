/*
 * Checks LargeWidgetProvider through Robolectric's shadow AppWidgetManager, which creates a widget
 * from the loading layout and renders the provider's updates into real views. When signed out, the
 * widget shows a sign-in prompt and its root opens LaunchActivity tagged as launched from the
 * widget. When signed in with cover stories loaded, it shows a story, the next-item action moves
 * to another, and refresh goes back to the first. Each test clears user and account state first,
 * so earlier tests in the same run cannot leave a signed-in user behind.
 */
package flipboard.widget;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import flipboard.activities.LaunchActivity;
import flipboard.app.R;
import flipboard.app.Screens;
import flipboard.app.SignIn;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/** J16: the home-screen widget, as the launcher adds it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {

    @Test
    public void withoutAnAccountTheWidgetAsksToSignInAndATapOpensTheApp() throws Exception {
        // Signed out (the state a sign out returns to): the widget has no stories of the user's.
        FlipboardManager.getInstance().clearUserData();
        // Account state is reset as well as user data; the signed-out prompt follows from both.
        FlipboardManager.getInstance().resetAccountState();
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creating the widget runs the provider's update for the new id, so the view fetched next
        // already shows the provider's content.
        int id = widgets.createWidget(LargeWidgetProvider.class, R.layout.appwidget_loading);

        View widget = widgets.getViewFor(id);
        View root = widget.findViewById(R.id.widget);
        // texts joins every text in the view, and here all of it is this one prompt.
        assertEquals("Sign in to see your stories here", texts(root));
        // The click fires the pending intent set on the root, and Robolectric records the activity
        // start it causes.
        root.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), opened.getComponent().getClassName());
        // The extra tells the app that the launch came from the widget.
        assertEquals("widget", opened.getStringExtra("launch_from"));
    }

    @Test
    public void aPlacedWidgetShowsTheCoverStoriesAndNextAndRefreshMoveThroughThem() throws Exception {
        FlipboardManager.getInstance().clearUserData();
        FlipboardManager.getInstance().resetAccountState();
        // Signs in to an existing test account, then runs the first-launch login as the app would
        // after a sign-in.
        SignIn.existing("alice@example.com", "alice-pass");
        FlipboardManager.getInstance().onFirstLaunchLogin();
        // The home fetches the cover stories: the stories of the sections Alice follows.
        Screens.launch();
        Section cover = FlipboardManager.getInstance().getUser().getCoverStories();
        // Waits until the cover section has items and no update is running, so the widget reads a
        // complete list.
        awaitTrue(() -> !cover.getItems().isEmpty() && !cover.updating.get());

        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(LargeWidgetProvider.class, R.layout.appwidget_loading);
        // A new widget starts at the first cover story.
        assertTrue(texts(widgets.getViewFor(id)).contains("The night sky over the desert"));
        // The action and the widget id are delivered straight to onReceive, as the broadcast from
        // the widget's next button would deliver them.
        new LargeWidgetProvider().onReceive(app, new Intent(app, LargeWidgetProvider.class).setAction("action_next_item")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        assertTrue(texts(widgets.getViewFor(id)).contains("A new phone battery lasts a week"));
        new LargeWidgetProvider().onReceive(app, new Intent(app, LargeWidgetProvider.class).setAction("action_widget_refresh")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        // Refresh brings the widget back to the first story.
        assertTrue(texts(widgets.getViewFor(id)).contains("The night sky over the desert"));
    }

    /**
     * Joins the texts of all descendants depth first with no separator, so the contains checks can
     * also match across two neighbouring views.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
