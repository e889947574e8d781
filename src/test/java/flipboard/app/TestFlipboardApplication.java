/*
 * Test application that sends the app's server, ad server and issue endpoints to one local
 * NewsServer. It writes those endpoints into preferences before FlipboardApplication initializes.
 * One server is shared across all tests in the process and started on first use. After startup it
 * gives Robolectric a real binder for MediaPlayerService so that binding to it works.
 */
package flipboard.app;

import android.content.ComponentName;

import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import flipboard.service.audio.MediaPlayerService;

import server.NewsServer;

/**
 * The application under Robolectric (found by its "Test" name): before the app comes up, the
 * server_baseurl, adserver_baseurl and issues_baseurl (bug reports) preferences point it at the
 * server replacement on this machine, started once on a free loopback port.
 */
public class TestFlipboardApplication extends FlipboardApplication {

    private static NewsServer server;

    static synchronized NewsServer server() {
        if (server == null) {
            try {
                // Port 0 lets the OS choose a free port; baseUrl then reports the chosen one.
                server = new NewsServer().start(0);
            } catch (IOException e) {
                // A server that fails to start is not retried here as a checked error; the app
                // cannot be pointed anywhere without it.
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    @Override
    public void onCreate() {
        String url = server().baseUrl().replaceAll("/$", ""); // the form of the app's own default
        // commit writes synchronously, so the values are in place when super.onCreate reads the
        // settings.
        getSharedPreferences("flipboard_settings", 0).edit()
                .putString("server_baseurl", url).putString("adserver_baseurl", url).putString("issues_baseurl", url).commit();
        super.onCreate();
        // Binding the media player service hands out its binder, as Android does (Robolectric's is null).
        MediaPlayerService player = Robolectric.setupService(MediaPlayerService.class);
        // The binder is registered for the service's component name, so any bindService to that
        // component receives it.
        Shadows.shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, MediaPlayerService.class), player.onBind(null));
    }
}
