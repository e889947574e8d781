package flipboard.gui.debug;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.ListFragment;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import flipboard.activities.GenericFragmentActivity;
import flipboard.app.R;
import flipboard.app.Screens;
import flipboard.util.AccountHelper;

/** J48: Settings › Request log lists the app's API requests, newest first, a refused sign-in among them (its password kept out of the URL), and the app still gets every answer. It signs in to no account: each sign-in sends every board creator still open in the JVM, an earlier test's too, for its boards, and those entries would push the sign-in out of the log's 50. */
@RunWith(RobolectricTestRunner.class)
public class RequestLogFragmentTest {

    @Test
    public void theLogListsARefusedSignInWhileTheAppStillGetsItsAnswers() throws Exception {
        Activity start = Screens.launch();
        AtomicReference<String> result = new AtomicReference<>();
        AccountHelper.signIn(new AccountHelper.UserCredential("bob@example.com", null, "wrong-pass", null, false, false), new AccountHelper.ResultListener() {
            @Override
            public void onSignInSuccess(AccountHelper.SignInMethod method, boolean existingUser, AccountHelper.UserCredential credential) {
                result.set("signed in");
            }

            @Override
            public void onSignInFailure(String message) {
                result.set(message);
            }
        });
        awaitTrue(() -> result.get() != null);

        GenericFragmentActivity log = Robolectric.buildActivity(GenericFragmentActivity.class, GenericFragmentActivity.createIntent(start, "Request Log", 3, "settings")).setup().get();
        ListAdapter list = ((ListFragment) log.getSupportFragmentManager().findFragmentByTag("generic_fragment_type")).getListAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(String.valueOf(list.getItem(i)));
        }
        int refused = indexOf(rows, "/v1/flipboard/login");
        assertEquals(start.getString(R.string.generic_unauthorized_err_msg), result.get()); // the app still read the server's answer
        assertTrue(rows.toString(), refused >= 0 && refused < rows.size() - 1 && rows.get(refused).startsWith("POST 200 http"));
        assertEquals(rows.toString(), -1, indexOf(rows, "wrong-pass")); // the password went in the body, not the URL
    }

    @Test
    public void theScreenOpenedWithoutItsDetailsClosesAtOnce() {
        Activity screen = Robolectric.buildActivity(GenericFragmentActivity.class).setup().get();
        assertTrue(screen.isFinishing());
    }

    private static int indexOf(List<String> rows, String part) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(part)) {
                return i;
            }
        }
        return -1;
    }
}
