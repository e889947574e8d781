/*
 * Drives push end to end under Robolectric. A new account is signed up, and the test waits until
 * the global prefs show that the device token has been registered. It then passes two data
 * messages straight to the messaging service. push builds the data map a message carries, and
 * texts joins the text of every notification posted so far, so the checks see only what the
 * service actually showed.
 */
package flipboard.fcm;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import flipboard.app.SignIn;
import flipboard.service.FlipboardManager;
import flipboard.service.GlobalPrefs;

/** Push: the signed-in user's device registers with the server, and a push sent to the user is shown. */
@RunWith(RobolectricTestRunner.class)
public class FlipboardFcmMessagingServiceTest {

    @Test
    public void aSignedInUserRegistersForPushAndSeesTheirPush() throws Exception {
        SignIn.newAccount("j43@example.com");
        String uid = FlipboardManager.getInstance().getUser().userId;
        // the registration is marked done once the server has taken the device's token
        awaitTrue(() -> GlobalPrefs.getGlobalSharedPrefs().getBoolean("fcmRegisteredWithFlap", false));

        // setupService creates the service and runs its lifecycle, so onMessageReceived can be
        // called directly without a real FCM delivery.
        FlipboardFcmMessagingService service = Robolectric.setupService(FlipboardFcmMessagingService.class);
        service.onMessageReceived(new RemoteMessage(push(uid, "Three new stories about comets")));
        // The uid here is not the signed-in user's, so this message must not produce a
        // notification.
        service.onMessageReceived(new RemoteMessage(push("999999", "Meant for someone else")));
        NotificationManager shown = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        awaitTrue(() -> texts(shown).contains("Three new stories about comets"));
        // The absence is checked only after the matching push has appeared, not straight after the
        // second message is sent.
        assertFalse(texts(shown).contains("Meant for someone else"));
    }

    private static Map<String, String> push(String uid, String alert) {
        Map<String, String> data = new HashMap<>();
        data.put("uid", uid);
        data.put("title", "Science today");
        data.put("alert", alert);
        data.put("actionURL", "flipboard://showSection/flipboard%2Ftopic%252Fscience");
        return data;
    }

    /**
     * Joins the EXTRA_TEXT of every posted notification, one per line, so contains can match any
     * of them. A notification with no text adds the word null.
     */
    private static String texts(NotificationManager manager) {
        StringBuilder all = new StringBuilder();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            all.append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return all.toString();
    }
}
