/*
 * Hands outside links and system intents to the URL handler activity as the system would, and
 * checks which screen each one starts. The handler reads its intent in onCreate, starts the next
 * activity and finishes. The tests read that started intent from the Robolectric shadow and, for
 * section links, build the section activity from it and wait for feed text to show. One test also
 * checks through the package manager that each listed link and action resolves to the handler.
 */
package flipboard.service;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import flipboard.activities.SectionActivity;
import flipboard.activities.SettingsActivity;
import flipboard.app.Screens;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.app.SignIn;

/** Links from outside the app, as the system hands them to FlipboardUrlHandler. */
@RunWith(RobolectricTestRunner.class)
public class FlipboardUrlHandlerTest {

    @Test
    public void aShowSectionLinkOpensThatSectionWithItsFeed() throws Exception {
        // The section id is encoded twice in the path, as %252F. One decoding in the handler
        // leaves the id with %2F, as asserted below.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showSection/flipboard%2Fsource%252Fdaily-example?title=Daily"));
        Activity handler = Robolectric.buildActivity(FlipboardUrlHandler.class, link).create().get();
        // The handler only routes the link, so it is already finishing after create.
        assertTrue(handler.isFinishing());
        Intent next = shadowOf(handler).getNextStartedActivity();
        assertEquals(SectionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("flipboard/source%2Fdaily-example", next.getStringExtra("sid"));

        // The section screen fetches the feed it has no items of, and shows its pages.
        Activity section = Robolectric.buildActivity(SectionActivity.class, next).create().start().postCreate(null).resume().visible().get();
        // Polls because the feed arrives after the screen is up.
        awaitTrue(() -> Screens.texts(section).containsAll(java.util.Arrays.asList("City opens a new park", "Rain expected all weekend")));
    }

    @Test
    public void anOpenUrlLinkWithoutItsAddressOpensTheApp() throws Exception {
        Screens.launch();
        Activity handler = Robolectric.buildActivity(FlipboardUrlHandler.class, new Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://openurl"))).create().get();
        // the app's start page, as for any link it does not take
        assertEquals(HomeCarouselActivity.class.getName(), shadowOf(handler).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSystemHandsTheHandlerTheLinksAndIntentsItTakes() throws Exception {
        Screens.launch();
        Context app = RuntimeEnvironment.getApplication();
        Intent[] sent = {
                browsable("https://www.mainsite.example/section/science"),
                browsable("https://shortlink.example/s/1"),
                browsable("sstream://storyitem/1"),
                new Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra("query", "comet"),
                new Intent("android.intent.action.MANAGE_NETWORK_USAGE"),
                new Intent(Intent.ACTION_MAIN).addCategory("android.intent.category.NOTIFICATION_PREFERENCES"),
        };
        for (Intent intent : sent) {
            // the system starts these (default category); it lists the app's notification settings by query
            int flags = intent.hasCategory("android.intent.category.NOTIFICATION_PREFERENCES") ? 0 : PackageManager.MATCH_DEFAULT_ONLY;
            // setPackage limits the match to this app, so another installed app cannot answer for
            // it; a null result fails, with the intent as the message.
            ResolveInfo to = app.getPackageManager().resolveActivity(intent.setPackage(app.getPackageName()), flags);
            assertEquals(intent.toString(), FlipboardUrlHandler.class.getName(), to == null ? null : to.activityInfo.name);
        }
        // the system's data usage settings, delivered, open the app's mobile data setting
        Activity handler = Robolectric.buildActivity(FlipboardUrlHandler.class, sent[4].setClass(app, FlipboardUrlHandler.class)).create().get();
        Intent settings = shadowOf(handler).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The extra names the setting that the settings screen opens.
        assertEquals("pref_reduce_data", settings.getStringExtra("pref_dialog"));
    }

    @Test
    public void aMainSiteSectionLinkOpensThatSectionWithItsFeed() throws Exception {
        Screens.launch();
        Activity section = open(Uri.parse("https://www.mainsite.example/section/technology-a1b2"));
        // Polls because the section's items load after the screen starts.
        awaitTrue(() -> Screens.texts(section).contains("A new phone battery lasts a week"));
    }

    @Test
    public void aShortLinkToAMagazineOpensTheMagazineInTheApp() throws Exception {
        SignIn.newAccount("j44@example.com");
        // the link the app gets when a magazine is shared, on the short-link host
        String shortUrl = FlipboardManager.getInstance().getFlapClient2().getClient()
                .shortenSection("flipboard/magazine%2F1", "Space Notes", null, null).toBlocking().first().result;
        // The greedy pattern strips everything up to the last "/s/" and keeps the code after it; a
        // result ending in /s/abc gives abc. The code is then rebuilt on the short-link host, as a
        // shared magazine link is.
        Activity magazine = open(Uri.parse("https://shortlink.example/s/" + shortUrl.replaceAll("^.*/s/", "")));
        awaitTrue(() -> Screens.texts(magazine).contains("A comet visits next month"));
    }

    private static Intent browsable(String link) {
        // The handler's filter must accept BROWSABLE for these lookups to find it, since a browser
        // adds that category.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /** Hands the link to FlipboardUrlHandler as the system does; starts and shows the section screen it opens. */
    private static Activity open(Uri link) throws Exception {
        Activity handler = Robolectric.buildActivity(FlipboardUrlHandler.class, new Intent(Intent.ACTION_VIEW, link)).create().get();
        AtomicReference<Intent> next = new AtomicReference<>();
        // The handler may start the next screen later, from itself or from the application
        // context, so both shadows are polled until one of them has recorded a start.
        awaitTrue(() -> {
            Intent started = shadowOf(handler).getNextStartedActivity();
            if (started == null) {
                started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (started != null) {
                next.set(started);
            }
            return next.get() != null;
        });
        // Whichever one started it, the next screen must be the section screen.
        assertEquals(SectionActivity.class.getName(), next.get().getComponent().getClassName());
        return Robolectric.buildActivity(SectionActivity.class, next.get()).create().start().postCreate(null).resume().visible().get();
    }
}
