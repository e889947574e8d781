/*
 * One call runs the whole save: it picks the URL and checks the permission, then downloads,
 * decodes and inserts the image on an io thread, reporting back on the main thread. Every failure,
 * from a missing URL to a failed insert, ends in the same failure toast. Only the asynchronous
 * failures are also logged.
 */
package flipboard.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;
import android.util.Pair;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Saves an item's image, at the largest size available, to the device's picture gallery. While
 * the storage permission is not granted, it is asked for and the user is told to try again. The
 * download runs off the main thread; the outcome is shown as a toast.
 */
public final class ImageSaver {

    private ImageSaver() {
    }

    public static void saveImage(final Activity activity, final FeedItem item, Section section) {
        Image image = item.getAvailableImage();
        final String url = image != null ? image.getLargestAvailableUrl() : null;
        // No image, or an image without any URL, fails at once with the failure toast.
        if (url == null) {
            Toast.makeText(activity, R.string.save_image_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            Toast.makeText(activity, R.string.save_image_permission_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // This toast appears before the download starts; the next one comes from the background
        // result.
        Toast.makeText(activity, R.string.save_image_loading, Toast.LENGTH_SHORT).show();
        Observable.fromCallable(() -> {
            // Downloaded (through the download cache): the cache alone may not hold the image.
            Pair<byte[], String> data = DownloadCache.observeBytes(url).toBlocking().first();
            Bitmap bitmap = BitmapFactory.decodeByteArray(data.first, 0, data.first.length);
            // decodeByteArray returns null for data it cannot read; throwing sends that case to
            // the error handler.
            if (bitmap == null) {
                throw new IllegalStateException("image could not be decoded: " + url);
            }
            // MediaStore stores the image with the item's title and source URL as its title and
            // description, and returns the new entry's URI string, or null on failure.
            String saved = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, item.getTitle(), item.getSourceURL());
            if (saved == null) {
                throw new IllegalStateException("image could not be stored");
            }
            return saved;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        saved -> Toast.makeText(activity, R.string.save_image_success, Toast.LENGTH_SHORT).show(),
                        error -> {
                            Logger2.main.warn("saving image failed: %s", error);
                            Toast.makeText(activity, R.string.save_image_failed, Toast.LENGTH_SHORT).show();
                        });
    }
}
