package flipboard.app;

import java.io.IOException;

import server.NewsServer;

/**
 * The application under Robolectric (found by its "Test" name): before the app comes up, the
 * server_baseurl and adserver_baseurl preferences point it at the server replacement on this
 * machine, started once on a free loopback port.
 */
public class TestFlipboardApplication extends FlipboardApplication {

    private static NewsServer server;

    static synchronized NewsServer server() {
        if (server == null) {
            try {
                server = new NewsServer().start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    @Override
    public void onCreate() {
        String url = server().baseUrl().replaceAll("/$", ""); // the form of the app's own default
        getSharedPreferences("flipboard_settings", 0).edit()
                .putString("server_baseurl", url).putString("adserver_baseurl", url).commit();
        super.onCreate();
        // Robolectric starts no service that a screen binds to: the audio player's service is made
        // here and its binder handed to the binding, as Android does.
        org.robolectric.Shadows.shadowOf(this).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(this, flipboard.service.audio.MediaPlayerService.class),
                org.robolectric.Robolectric.setupService(flipboard.service.audio.MediaPlayerService.class).onBind(null));
    }
}
