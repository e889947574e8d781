/*
 * Drives the favourites repository against the server: it adds, reorders and removes home
 * favourites, and each call returns the whole list read back. It then fills the home to the
 * configured limit and checks that one more add is refused with an alert and leaves the server's
 * list unchanged. Every repository call returns an RxJava observable that the test blocks on with
 * toBlocking().first(), so the steps run strictly in order.
 */
package flipboard.io;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import flipboard.activities.FlipboardActivity2;
import flipboard.app.Screens;
import flipboard.app.SignIn;
import flipboard.gui.board.MagazineEditActionsKt;
import flipboard.service.ConfigLoader;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;

/** J40: home carousel favourites are added, reordered and removed on the server, the list read back each time; a full home refuses one more. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesRepositoryTest {

    @Test
    public void addReorderAndRemoveFavorites() throws Exception {
        FlipboardActivity2 screen = (FlipboardActivity2) SignIn.newAccount("n40@example.com");
        FavoritesRepository favorites = FavoritesRepository.INSTANCE;
        favorites.reloadFavorites().toBlocking().first(); // as the home screen loads them
        Section science = new Section("flipboard/topic%2Fscience", "topic", "Science", "flipboard", null, false);
        Section daily = new Section("flipboard/source%2Fdaily-example", "feed", "The Daily Example", "flipboard", null, false);

        // Both sections are added in one call, and the returned list keeps them in the order they
        // were given.
        List<Section> list = favorites.addFavorites(Arrays.asList(science, daily), "test").toBlocking().first();
        assertEquals(Arrays.asList("flipboard/topic%2Fscience", "flipboard/source%2Fdaily-example"), ids(list));
        // Moves the entry at index 1 to index 0, so the two ids swap places.
        list = favorites.moveFavorite2(1, 0).toBlocking().first();
        assertEquals(Arrays.asList("flipboard/source%2Fdaily-example", "flipboard/topic%2Fscience"), ids(list));
        list = favorites.removeFavorites(Collections.singletonList(daily), "test").toBlocking().first();
        assertEquals(Collections.singletonList("flipboard/topic%2Fscience"), ids(list));

        // Filled up to the limit, one more is refused: the app's "Favorites are full" alert names it, and the server keeps its list.
        List<Section> more = new ArrayList<>();
        // Counting from the current size makes the home end exactly at the limit. With one
        // favourite left and a limit of, say, 10, the loop adds nine topics named t1 to t9.
        for (int i = list.size(); i < ConfigLoader.INSTANCE.getConfig().MaxFavoritesCount; i++) {
            more.add(new Section("flipboard/topic%2Ft" + i, "topic", "T" + i, "flipboard", null, false));
        }
        favorites.addFavorites(more, "test").toBlocking().first();
        Section kites = new Section("flipboard/topic%2Fkites", "topic", "Kites", "flipboard", null, false);
        // The refused add goes through the same response handler the overflow menu action uses, so
        // the alert text comes from the app's own error path.
        MagazineEditActionsKt.handleMagazineResponse(favorites.addFavorite2(kites, "test"), screen, kites,
                UsageEvent.EventDataType.add_to_home, UsageEvent.MethodEventData.overflow_menu, "test");
        // The dialog appears only after the request completes, so this polls until it shows the
        // expected message.
        awaitTrue(() -> ShadowDialog.getLatestDialog() != null && Screens.shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "There is no room on your home for Kites. Remove a favorite to add it.") != null);
        // A fresh read from the server still holds exactly the limit, so the refused section was
        // not stored.
        assertEquals(ConfigLoader.INSTANCE.getConfig().MaxFavoritesCount, favorites.reloadFavorites().toBlocking().first().size());
    }

    /**
     * Maps each section to the remote id in its tocSection, so lists can be compared as plain
     * strings.
     */
    private static List<String> ids(List<Section> sections) {
        List<String> ids = new ArrayList<>();
        for (Section s : sections) {
            ids.add(s.tocSection.getRemoteid());
        }
        return ids;
    }
}
