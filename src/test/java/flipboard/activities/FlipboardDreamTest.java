/*
 * Drives the app's dream end to end under Robolectric. The test first stores an "always" fetch
 * policy through the dream settings screen's list and its choice dialog. Then startDream acts as
 * the system does: it resolves the dream service from the manifest, binds and attaches it, and
 * builds the DreamActivity the dream asked for. The dream manager is swapped for a proxy that
 * records startDreamActivity intents, so order matters: the proxy must be installed before attach,
 * and the looper must be idled before the recorded intent is read. Success is a known story title
 * showing among the activity's texts.
 */
package flipboard.activities;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import flipboard.app.R;
import flipboard.app.Readers;
import flipboard.app.Screens;
import flipboard.io.ItemCache;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/** J17: the daydream, started as the system starts a dream, shows the user's cover stories. */
@RunWith(RobolectricTestRunner.class)
public class FlipboardDreamTest {

    /**
     * Depth-first search that returns the first ListView found. A view is checked before its
     * children, and children are visited in index order. Returns null when the tree holds no
     * ListView.
     */
    private static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** As the system does: binds the app's dream, attaches it, and starts the DreamActivity it asks the dream manager for. */
    private static Activity startDream() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(DreamService.SERVICE_INTERFACE).setPackage(app.getPackageName());
        // Resolving through the package manager checks the manifest itself: exactly one service in
        // this package must answer the dream interface, and its metadata must point at the dream's
        // XML resource.
        List<ResolveInfo> dreams = app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA);
        assertEquals(1, dreams.size());
        assertEquals(R.xml.dream, dreams.get(0).serviceInfo.metaData.getInt(DreamService.DREAM_META_DATA));
        // The resolved class name is set on the bind intent, so the service is built from the same
        // explicit intent the system would send.
        bind.setClassName(app, dreams.get(0).serviceInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends DreamService> type = (Class<? extends DreamService>) Class.forName(dreams.get(0).serviceInfo.name);
        DreamService dream = Robolectric.buildService(type, bind).create().get();
        List<Intent> started = new ArrayList<>();
        // Reflection replaces the dream's private mDreamManager with a dynamic proxy of
        // IDreamManager. The proxy swallows every call except startDreamActivity, whose intent
        // argument is collected into started. Boolean-returning methods answer false and all
        // others null, because a proxy that returns null for a boolean return type throws.
        ReflectionHelpers.setField(dream, "mDreamManager", Proxy.newProxyInstance(FlipboardDreamTest.class.getClassLoader(),
                new Class<?>[]{IDreamManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("startDreamActivity")) {
                        started.add((Intent) args[0]);
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        // Attaching through the binder stub, as the system does, passes a fresh token and a
        // callback that ignores its result. The two false flags are passed as given.
        IDreamService.Stub.asInterface(dream.onBind(bind)).attach(new Binder(), false, false, new IRemoteCallback.Stub() {
            @Override
            public void sendResult(Bundle data) {
            }
        });
        // Idling runs the work that attach posted; until then started may still be empty, and
        // get(0) would throw.
        shadowOf(Looper.getMainLooper()).idle();
        // The captured intent builds the DreamActivity through its full lifecycle, and that
        // activity's texts are what the test checks.
        return Robolectric.buildActivity(DreamActivity.class, started.get(0)).setup().get();
    }

    @Test
    public void theDreamShowsTheCoverStoriesItFetchesWhenItsSettingSaysAlways() throws Exception {
        ItemCache.clearAll(); // a fresh install: no stories kept from an earlier user
        Readers.signUp("r17-dream@example.com");
        // The followed science topic gives the cover stories a section to draw from, and the final
        // wait expects one of its stories.
        FlipboardManager.getInstance().getUser().followSection(new Section("flipboard/topic%2Fscience", "topic", "Science", "flipboard", null, false), true, false, "test", null, null);
        // Daydream settings: auto update "Always".
        FlipboardDreamSettings settings = Robolectric.buildActivity(FlipboardDreamSettings.class).setup().get();
        ListView rows = settings.findViewById(R.id.settings_listview);
        // Clicking row 1 (position and id both 1) opens the choice dialog; it can be found by its
        // tag only after the looper is idled.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment choices = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("daydream_update");
        // The dialog's list is found by walking its decor view. Row 1 there is the option the
        // assertion below expects to be ALWAYS.
        ListView options = list(choices.getDialog().getWindow().getDecorView());
        options.performItemClick(options.getChildAt(1), 1, 1);
        // The policy is read back through the static getter, so the choice must already be stored
        // when the click returns.
        assertEquals(FlipboardDreamSettings.FetchPolicy.ALWAYS, FlipboardDreamSettings.getFetchPolicy());

        // The dream starts only after the policy is stored, the order this test relies on.
        Activity window = startDream();
        // It fetches the cover stories (none fetched yet), which bring the followed Science's stories.
        awaitTrue(() -> Screens.texts(window).contains("The night sky over the desert"));
    }
}
