/*
 * Binds the messenger service as a partner library would, sends a message with code 1 and then a
 * category request with code 3, and waits for a reply on a main-looper handler. It then reads the
 * fetched items back through the content provider. The provider only lists the items once the
 * fetch has replied, so the query runs after the wait.
 */
package flipboard.remoteservice;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import flipboard.app.Screens;

/** The feed library for partner apps: the messenger fetches a category's items, the provider lists them. */
@RunWith(RobolectricTestRunner.class)
public class MessengerServiceTest {

    @Test
    public void aPartnerGetsTheItemsOfACategory() throws Exception {
        Screens.launch();
        MessengerService service = Robolectric.setupService(MessengerService.class);
        // onBind gives the service's binder, and wrapping it in a Messenger lets the test send
        // messages as a bound client would.
        Messenger library = new Messenger(service.onBind(new Intent(RuntimeEnvironment.getApplication(), MessengerService.class)));
        List<Bundle> replies = new ArrayList<>();
        // The service answers through each message's replyTo, so replies arrive on this
        // main-looper handler and are collected in order.
        Messenger partner = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message reply) {
                replies.add(reply.getData());
            }
        });
        // The app package and library version are sent first; the request that follows carries the
        // token, the category and the locale.
        library.send(message(1, partner, "AppPackageName", "com.example.partner", "LibraryVersion", "1.0"));
        library.send(message(3, partner, "token", "t-51", "categoryId", "technology", "contentType", "TEXT", "language", "en", "country", "US"));
        awaitTrue(() -> !replies.isEmpty());
        // The reply bundle is the failure message, so a refused request shows what the service
        // sent back.
        assertTrue(String.valueOf(replies.get(0)), replies.get(0).getBoolean("result"));

        Robolectric.setupContentProvider(FLFeedItemContentProvider.class, "flipboard.remoteservice.feeds");
        Cursor items = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://flipboard.remoteservice.feeds/feeditems"),
                null, null, new String[]{"technology", "en", "US", "TEXT"}, null);
        List<String> titles = new ArrayList<>();
        while (items.moveToNext()) {
            titles.add(items.getString(items.getColumnIndex("title")));
        }
        items.close();
        // Exactly one item, with the single title the fetched category holds.
        assertEquals("[A new phone battery lasts a week]", titles.toString());
    }

    /**
     * keysAndValues must have an even length, in key, value pairs; each pair becomes a string
     * entry in the message's data bundle.
     */
    private static Message message(int what, Messenger replyTo, String... keysAndValues) {
        Message message = Message.obtain(null, what);
        message.replyTo = replyTo;
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        message.setData(data);
        return message;
    }
}
