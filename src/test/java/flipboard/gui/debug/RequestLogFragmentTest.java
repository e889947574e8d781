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
import flipboard.app.Screens;
import flipboard.app.SignIn;
import flipboard.util.AccountHelper;

/** J48: Settings › Request log lists the app's API requests, newest first, a refused sign-in among them, and the app still gets every answer. */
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
                result.set("failed");
            }
        });
        awaitTrue(() -> result.get() != null);
        SignIn.signIn("bob@example.com", "bob-pass"); // the answers still reach the app

        GenericFragmentActivity log = Robolectric.buildActivity(GenericFragmentActivity.class, GenericFragmentActivity.createIntent(start, "Request Log", 3, "settings")).setup().get();
        ListAdapter list = ((ListFragment) log.getSupportFragmentManager().findFragmentByTag("generic_fragment_type")).getListAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(String.valueOf(list.getItem(i)));
        }
        int refused = indexOf(rows, "password=wrong-pass"), accepted = indexOf(rows, "password=bob-pass");
        assertEquals("failed", result.get());
        assertTrue(rows.toString(), accepted >= 0 && refused > accepted && rows.get(refused).startsWith("GET 200 http"));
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
