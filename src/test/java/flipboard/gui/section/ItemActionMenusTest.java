package flipboard.gui.section;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import flipboard.activities.SectionActivity;
import flipboard.app.R;
import flipboard.app.Readers;
import flipboard.app.Screens;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardUrlHandler;

/** The menus of an item's row on a section screen. */
@RunWith(RobolectricTestRunner.class)
public class ItemActionMenusTest {

    @Test
    public void notInterestingHidesTheItemAlsoWhenTheSectionOpensAgain() throws Exception {
        Readers.signUp("m-not-interested@example.com");
        Activity section = openSection();
        awaitTrue(() -> Screens.texts(section).contains("Rain expected all weekend"));

        View row = find(section.getWindow().getDecorView(), "Rain expected all weekend");
        while (!(row.getTag() instanceof FeedItem && row.hasOnClickListeners())) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.item_action_bar_more_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView more = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < more.getAdapter().getCount(); i++) {
            if (((MenuItem) more.getAdapter().getItem(i)).getTitle().toString().equals(section.getString(R.string.show_less_like_this))) {
                more.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        ((View) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), section.getString(R.string.less_like_this_not_interesting)).getParent()).performClick();

        Activity again = openSection();
        awaitTrue(() -> Screens.texts(again).contains(again.getString(R.string.hidden_item_text_hidden)));
        assertFalse(Screens.texts(again).contains("Rain expected all weekend"));
    }

    /** Opens the section screen from a link, as the system hands it on. */
    private static Activity openSection() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showSection/flipboard%2Fsource%252Fdaily-example?title=Daily"));
        Activity handler = Robolectric.buildActivity(FlipboardUrlHandler.class, link).create().get();
        return Robolectric.buildActivity(SectionActivity.class, shadowOf(handler).getNextStartedActivity()).setup().get();
    }

    /** The first view of the type, or the first visible text view showing the text, under view. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Object typeOrText) {
        if (typeOrText instanceof Class ? ((Class<?>) typeOrText).isInstance(view) : view instanceof TextView
                && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().toString().equals(typeOrText)) {
            return (T) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), typeOrText);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
