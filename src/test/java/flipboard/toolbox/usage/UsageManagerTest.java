/*
 * Tests UsageManager's offline cache end to end. After the app launches and its config points
 * usage uploads at a local test server, an event is written to usage-events.json in the app's
 * files directory. Signalling that the network is back must then upload the event, raise the count
 * of transferred bytes, and delete the cache file.
 */
package flipboard.toolbox.usage;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import flipboard.app.Screens;
import flipboard.perf.FlipboardUsageManager;
import flipboard.service.ConfigAccessor;
import flipboard.service.FlipboardManager;

/** Usage events go to the usage host the served config names. */
@RunWith(RobolectricTestRunner.class)
public class UsageManagerTest {

    @Test
    public void eventsKeptWhileOfflineAreUploadedWhenTheNetworkIsBackAndTheCacheEmpties() throws Exception {
        Screens.launch();
        // Waits until the served config is loaded, so that the upload goes to the local server.
        awaitTrue(() -> ConfigAccessor.getConfig().UsageV2Host.startsWith("http://127.0.0.1:"));
        UsageManager usage = FlipboardUsageManager.instance;
        File cache = new File(FlipboardManager.getInstance().appContext.getFilesDir(), "usage-events.json");
        usage.addEventsToCache(Collections.singletonList(
                UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.type, "j50")));
        // Before the network signal, the event is only stored on disk.
        assertTrue(cache.exists());
        // The count is taken before the signal, so any increase after it comes from this upload.
        long before = usage.getBytesTransferred().get();
        usage.networkBecameAvailable();
        // counted once the usage host has answered with success; a failed upload would put them back
        awaitTrue(() -> usage.getBytesTransferred().get() > before);
        assertFalse(cache.exists());
    }
}
