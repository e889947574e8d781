/*
 * Exercises the find-people screen: the people the server suggests, following one of them, and the
 * contacts and other-service tabs. Each test signs up a new account, starts find-people, and
 * builds the GenericFragmentActivity from the intent that Robolectric recorded. Following is
 * verified against the server by polling the followed user's followers for the current user's id.
 * The contacts test registers a fake contacts provider before the screen opens, so the contacts
 * tab can read one contact with a known address.
 */
package flipboard.gui.section;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import flipboard.activities.GenericFragmentActivity;
import flipboard.app.R;
import flipboard.app.SignIn;
import flipboard.app.Screens;
import flipboard.gui.FollowButton;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlapNetwork;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FlipboardIntents;

/** J32: "find people to follow" lists the people the server suggests and those in the phone's contacts, names the other services, and following one reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class FindFriendsFragmentTest {

    @Test
    public void findPeopleListsTheSuggestedUsers() throws Exception {
        Activity screen = SignIn.newAccount("n32@example.com");
        FlipboardIntents.startFindPeople(screen, null, "test");
        Intent intent = shadowOf(screen).getNextStartedActivity();
        Activity people = Robolectric.buildActivity(GenericFragmentActivity.class, intent).setup().get();
        awaitTrue(() -> Screens.texts(people).contains("Bob Example"));
    }

    @Test
    public void followingSomeoneInTheListMakesTheUserTheirFollowerOnTheServer() throws Exception {
        Activity screen = SignIn.newAccount("n32-follow@example.com");
        String me = FlipboardManager.getInstance().getUser().userId;
        FlipboardIntents.startFindPeople(screen, null, "test");
        Activity people = Robolectric.buildActivity(GenericFragmentActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        awaitTrue(() -> Screens.texts(people).contains("Bob Example"));
        // The name's text view is the starting point; the walk climbs to the first ancestor that
        // holds a FollowButton, which is that person's row.
        View row = Screens.shownText(people.getWindow().getDecorView(), "Bob Example");
        while (Screens.find(row, FollowButton.class) == null) {
            row = (View) row.getParent();
        }
        // The click goes to the button's inner view, found by its id.
        Screens.find(row, FollowButton.class).findViewById(R.id.follow_button_internal).performClick();

        // Bob's followers, as his followers list asks the server for them.
        FlapNetwork client = FlipboardManager.getInstance().getFlapClient2().getClient();
        String bob = null;
        // Following a person adds their profile feed to the user's sections, and its userid is
        // that person's id. If several profile feeds are present, the last one in the list wins.
        for (Section followed : FlipboardManager.getInstance().getUser().sections) {
            if (followed.isProfileFeed()) {
                bob = followed.tocSection.getUserid();
            }
        }
        // An effectively final copy is needed so the lambda can capture it.
        String followedId = bob;
        // Each poll asks the server again for the followed user's followers and succeeds once the
        // current user's id is among them.
        awaitTrue(() -> {
            for (FeedSectionLink follower : client.getFollowers(followedId, null).toBlocking().first().items) {
                if (me.equals(follower.userID)) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void theContactsTabFindsAContactAndTheOtherServicesTabsNameTheirService() throws Exception {
        // The phone's contacts: one contact with Bob's address.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts("bob@example.com"));
        Activity people = findPeople("n32c@example.com");
        ViewPager pager = people.findViewById(R.id.suggested_users_pager);
        // The pager has five pages: suggestions, contacts and the other services' tabs.
        assertEquals(5, pager.getAdapter().getCount());

        // One of the other services' tabs, with no account connected, shows its sign-in prompt.
        awaitTrue(() -> Screens.texts(people).contains("Sign in to Facebook to find your friends."));

        pager.setCurrentItem(3);
        // The fourth page is read as the contacts fragment, and its items are polled after the
        // page is selected.
        FindFriendsFragment2 contacts = (FindFriendsFragment2) ((FragmentPagerAdapter) pager.getAdapter()).getItem(3);
        awaitTrue(() -> contacts.items.size() == 1);
        // The contact's address belongs to a server user, who is listed by display name rather
        // than by address.
        assertEquals("Bob Example", contacts.items.get(0).title);
    }

    private static Activity findPeople(String email) throws Exception {
        Activity screen = SignIn.newAccount(email);
        FlipboardIntents.startFindPeople(screen, FlipboardManager.getInstance().getUser().userId, "test"); // as the home's header does
        Intent intent = shadowOf(screen).getNextStartedActivity();
        return Robolectric.buildActivity(GenericFragmentActivity.class, intent).setup().get();
    }

    /** The contacts provider of a phone whose one contact has the given e-mail address. */
    private static final class Contacts extends ContentProvider {
        /**
         * The single address that every non-list query returns.
         */
        private final String email;

        Contacts(String email) {
            this.email = email;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            boolean contact = uri.equals(ContactsContract.Contacts.CONTENT_URI);
            MatrixCursor cursor = new MatrixCursor(new String[]{contact ? ContactsContract.Contacts._ID : ContactsContract.CommonDataKinds.Email.DATA});
            cursor.addRow(new Object[]{contact ? "1" : email});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The provider is read-only, so the write methods below change nothing and report no
            // rows.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
