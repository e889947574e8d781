package flipboard.widget;

import static org.junit.Assert.assertEquals;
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
import flipboard.service.FlipboardManager;

/** The home-screen widget, as the launcher adds it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {

    @Test
    public void withoutAnAccountTheWidgetAsksToSignInAndATapOpensTheApp() throws Exception {
        // Signed out (the state a sign out returns to): the widget has no stories of the user's.
        FlipboardManager.getInstance().clearUserData();
        FlipboardManager.getInstance().resetAccountState();
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(LargeWidgetProvider.class, R.layout.appwidget_loading);

        View widget = widgets.getViewFor(id);
        View root = widget.findViewById(R.id.widget);
        assertEquals("Sign in to see your stories here", texts(root));
        root.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("widget", opened.getStringExtra("launch_from"));
    }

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
