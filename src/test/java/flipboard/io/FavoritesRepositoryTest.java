package flipboard.io;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import flipboard.app.SignIn;
import flipboard.service.Section;

/** J40: home carousel favourites are added, reordered and removed on the server, the list read back each time. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesRepositoryTest {

    @Test
    public void addReorderAndRemoveFavorites() throws Exception {
        SignIn.newAccount("n40@example.com");
        FavoritesRepository favorites = FavoritesRepository.INSTANCE;
        favorites.reloadFavorites().toBlocking().first(); // as the home screen loads them
        Section science = new Section("flipboard/topic%2Fscience", "topic", "Science", "flipboard", null, false);
        Section daily = new Section("flipboard/source%2Fdaily-example", "feed", "The Daily Example", "flipboard", null, false);

        List<Section> list = favorites.addFavorites(Arrays.asList(science, daily), "test").toBlocking().first();
        assertEquals(Arrays.asList("flipboard/topic%2Fscience", "flipboard/source%2Fdaily-example"), ids(list));
        list = favorites.moveFavorite2(1, 0).toBlocking().first();
        assertEquals(Arrays.asList("flipboard/source%2Fdaily-example", "flipboard/topic%2Fscience"), ids(list));
        list = favorites.removeFavorites(Collections.singletonList(daily), "test").toBlocking().first();
        assertEquals(Collections.singletonList("flipboard/topic%2Fscience"), ids(list));
    }

    private static List<String> ids(List<Section> sections) {
        List<String> ids = new ArrayList<>();
        for (Section s : sections) {
            ids.add(s.tocSection.getRemoteid());
        }
        return ids;
    }
}
