/*
 * Tests image saving from a feed item end to end under Robolectric. The item's picture is swapped
 * for a PNG uploaded to the test server, so the download returns real bytes. The first save,
 * without storage permission, only shows a toast asking for it. After permission is granted, the
 * second save downloads the image and inserts it into the shadow MediaStore, where the test
 * captures the written bytes. A second test shows that a source URL on a blacklisted domain makes
 * an item unsavable.
 */
package flipboard.util;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import flipboard.activities.FlipboardActivity2;
import flipboard.app.R;
import flipboard.app.Readers;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

@RunWith(RobolectricTestRunner.class)
public class ImageSaverTest {

    /** The smallest PNG: one transparent pixel. */
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=");

    @Test
    public void savingAnImageAsksForStorageFirstThenStoresTheDownloadedImage() throws Exception {
        // Signs up a new reader; the returned activity is the screen the saves are started from.
        FlipboardActivity2 screen = Readers.signUp("m-image@example.com");
        Section section = Readers.feed("flipboard/source%2Fdaily-example");
        FeedItem item = section.getItems().get(0);
        // The item's picture, as a reader's photo uploaded to the server.
        String url = FlipboardManager.getInstance().getFlapClient2().getClient()
                .uploadImage(1, 1, null, RequestBody.create(MediaType.parse("image/png"), PNG)).toBlocking().first().result;
        // Only the third constructor argument, the uploaded image's URL, is set, so the saver
        // downloads exactly the bytes just uploaded.
        item.setImage(new Image(null, null, url, null, null, null));
        // The item must be savable before the save is tried, or the steps below would not be
        // reached.
        assertTrue(ImageSaveUtilKt.isImageSavable(item));

        ImageSaver.saveImage(screen, item, section);
        // Without WRITE_EXTERNAL_STORAGE the save stops at this request, and nothing is inserted
        // or written.
        assertEquals(screen.getString(R.string.save_image_permission_required), ShadowToast.getTextOfLatestToast());

        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The device's gallery: the next picture it stores gets id 1.
        ShadowContentResolver gallery = shadowOf(screen.getContentResolver());
        gallery.setNextDatabaseIdForInserts(1);
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // The stream is bound to the content URI with id 1, the one the next insert gets, so
        // whatever the saver writes to the inserted entry lands in stored.
        gallery.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), stored);
        ImageSaver.saveImage(screen, item, section);
        // The saver first shows a loading toast and works in the background. Once some other toast
        // replaces it, that toast must be the success message.
        awaitTrue(() -> !screen.getString(R.string.save_image_loading).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(screen.getString(R.string.save_image_success), ShadowToast.getTextOfLatestToast());
        // The gallery entry is named after the item's title.
        assertEquals(item.getTitle(), gallery.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        // Some bytes reached the gallery entry, so the download was written and not only the entry
        // created.
        assertTrue(stored.size() > 0);
    }

    @Test
    public void imagesOfBlacklistedDomainsCannotBeSaved() throws Exception {
        Readers.signUp("m-blacklist@example.com");
        FeedItem item = Readers.feed("flipboard/source%2Fdaily-example").getItems().get(0);
        assertTrue(ImageSaveUtilKt.isImageSavable(item));
        item.setSourceURL("https://500px.com/photo/1"); // config PhotoSaveDomainBlacklist: www.500px.com
        // The item was savable a moment ago, so the changed source URL alone makes it unsavable.
        assertFalse(ImageSaveUtilKt.isImageSavable(item));
    }
}
