/*
 * Receives content shared from other apps and turns it into a single flip shown in a bottom sheet.
 * onCreate reads the intent extras, resolves any attached stream to a path, reads plain-text files
 * into the shared text, and picks a URL found in that text. With neither a URL nor an image it
 * hands the extras to ComposeActivity instead. Users without an account log in first; then
 * shareContent wraps the URL or image path in a FeedItem, and showShareSheet hosts a
 * FlipComposeView in the bottom sheet. The navigatingFrom value set in onCreate is read again when
 * the sheet is built, and dismissing the sheet finishes the activity.
 */
package flipboard.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.flipboard.bottomsheet.BottomSheetLayout;

import flipboard.app.R;
import flipboard.gui.FlipComposeView;
import flipboard.model.FeedItem;
import flipboard.perf.AdUtil;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.UrlUtil;
import flipboard.util.ShareUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ShareActivity extends FlipboardActivity2 {

    /**
     * Origin of the share, taken from the extras in onCreate with "other_app" as the default; it
     * is passed to the usage event and to the compose view.
     */
    private String navigatingFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The parent's onCreate may already have finished the activity, and nothing more is set up
        // in that case.
        if(isFinishing()) {
            return;
        }

        final Bundle extras = getIntent().getExtras();
        // Without extras there is neither text nor a stream to share, so setup stops here.
        if (extras == null) {
            return;
        }
        final Section fromSection;
        // The activity shows only a bottom sheet over an empty view; the transparent background
        // and null view transformer leave the area behind the sheet transparent and untransformed.
        bottomSheetEnabled = true;
        setContentView(new View(this));
        bottomSheet.setBackgroundColor(Color.TRANSPARENT);
        bottomSheet.setDefaultViewTransformer(null);
        if (extras.containsKey("extra_section_id")) {
            // A section id in the extras names the section the share started from; without it
            // fromSection stays null.
            fromSection = service.getUser().findSection(extras.getString("extra_section_id"));
        } else {
            fromSection = null;
        }
        navigatingFrom = extras.getString("flipboard.extra.navigating.from", "other_app");
        String urlString = null;
        String text = extras.getString(Intent.EXTRA_TEXT);
        String imagePath = null;
        final Uri stream = (Uri) extras.get(Intent.EXTRA_STREAM);
        activityLog.info("User wants to share this text: " + text);
        activityLog.info("and these are the extras %s", extras);
        if (stream != null) {
            activityLog.info("User wants to share this URI: %s", stream);
            // The resolved path may be a local file path, an http(s) URL, or null.
            imagePath = ShareUtil.getImagePathFromUri(stream, this);
            // A file URI that resolves into the app's own data directory is dropped, so the share
            // falls back to whatever text came with it.
            if (imagePath != null && "file".equalsIgnoreCase(stream.getScheme())
                    && isInsideAppDataDir(new File(imagePath))) {
                activityLog.info("Ignoring shared URI inside the app data directory: %s", stream);
                imagePath = null;
            }
            if (imagePath != null) {
                if (!imagePath.startsWith("http://") && !imagePath.startsWith("https://")) {
                    File file = new File(imagePath);
                    String mimeType = UrlUtil.getMimeType(file);
                    // A plain-text file is shared as its contents rather than as an image.
                    if (mimeType != null && mimeType.equalsIgnoreCase("text/plain")) {
                        activityLog.info("User wants to share a text file, trying to read it: %s", imagePath);
                        // At most 10000 characters are read in one call. When that call fills the
                        // whole buffer, the last slot becomes an ellipsis, so a 20000-character
                        // file is shared as its first 9999 characters followed by '…'.
                        char[] buffer = new char[10000];
                        BufferedReader br = null;
                        try {
                            try {
                                br = new BufferedReader(new FileReader(file));
                                if (br.read(buffer, 0, buffer.length) == buffer.length) {
                                    buffer[buffer.length - 1] = '\u2026';
                                }
                            } finally {
                                if (br != null) {
                                    br.close();
                                }
                            }
                        } catch (IOException x) {
                            // A failed read is logged, and whatever already landed in the buffer
                            // is still used as the text.
                            Logger.getLogger(ComposeActivity.class.getName()).log(Level.SEVERE, null, x);
                        }
                        text = new String(buffer);
                        // Don't treat it as an image then
                        imagePath = null;
                    } else {
                        activityLog.info("User wants to share this image: %s", imagePath);
                    }
                } else {
                    // A remote URL is searched for links instead of being shared as an image
                    text = imagePath;
                    imagePath = null;
                }

            }
        }
        // Only the first URL the set's iterator yields is shared; text without any URL leaves
        // urlString null.
        if (text != null) {
            Set<String> urls = DisplayUtil.findUrls(text, 0);
            if (urls.size() > 0) {
                Iterator<String> it = urls.iterator();
                urlString = it.next();
            }
        }
        // With neither a URL nor an image there is nothing to flip, so the extras go unchanged to
        // ComposeActivity.
        if (urlString == null && imagePath == null) {
            Intent intent = new Intent(this, ComposeActivity.class);
            intent.putExtras(extras);
            startActivity(intent);
            finish();
        } else {
            if (urlString == null && !Uri.parse(imagePath).isRelative()) {
                getMessageBar().show(getString(R.string.flip_error_generic));
                finish();
            } else {
                // Final copies let the login callback below use the values chosen above.
                final String finalImagePath = imagePath;
                final String finalUrlString = urlString;
                // A user without an account goes through login first; the callback shares only if
                // login finished, and otherwise closes the activity.
                if (FlipboardManager.getInstance().getUser().hasNoFlipboardAccount()) {
                    AccountLoginActivity.startForBriefing(this, "flip_compose", new ActivityTarget(null), new kotlin.jvm.functions.Function1() {
                        @Override
                        public Object invoke(Object finished) {
                            if ((Boolean) finished) {
                                shareContent(fromSection, finalImagePath, finalUrlString);
                            } else {
                                ShareActivity.this.finish();
                            }
                            return null;
                        }
                    });
                } else {
                    shareContent(fromSection, imagePath, urlString);
                }
            }
        }
    }

    /**
     * Compares canonical paths, so symlinks and ".." segments are resolved before the check. The
     * separator suffix keeps a sibling such as "/data/app2" from matching "/data/app". If either
     * path cannot be resolved, the file is treated as inside.
     */
    private boolean isInsideAppDataDir(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * A URL takes precedence; otherwise the image path becomes the source of an item typed
     * "image".
     */
    private void shareContent(final Section fromSection, final String imagePath, final String urlString) {
        if (urlString != null) {
            FeedItem feedItem = new FeedItem();
            feedItem.setSourceURL(urlString);
            showShareSheet(fromSection, feedItem);
        } else {
            FeedItem feedItem = new FeedItem();
            feedItem.setSourceURL(imagePath);
            feedItem.setType("image");
            showShareSheet(fromSection, feedItem);
        }
    }

    private void showShareSheet(final Section fromSection, final FeedItem sharedItem) {
        // An item without a source URL is not flipped and only produces the generic error.
        if (sharedItem.getSourceURL() != null) {
            AdUtil.createUsageEvent(navigatingFrom).submit();
            // Finishing the flip dismisses the sheet, which fires the dismissed listener added
            // below and so closes the activity.
            final FlipComposeView composeView = new FlipComposeView(this, fromSection, sharedItem, navigatingFrom, new FlipComposeView.FlipDoneListener() {
                @Override
                public void onFlipDone() {
                    ShareActivity.this.bottomSheet.dismissSheet((Runnable) null);
                }
            });
            // Focusing the commentary field expands the sheet.
            composeView.focusListener = new FlipComposeView.CommentaryFocusListener() {
                @Override
                public void onCommentaryFocused() {
                    ShareActivity.this.bottomSheet.expandSheet();
                }
            };
            // Hides the keyboard whenever the sheet leaves the expanded state, and detaches itself
            // once the sheet is hidden.
            bottomSheet.addOnSheetStateChangeListener(new BottomSheetLayout.OnSheetStateChangeListener() {
                @Override
                public void onSheetStateChanged(BottomSheetLayout.State newState) {
                    if (newState != BottomSheetLayout.State.EXPANDED) {
                        DisplayUtil.hideSoftKeyboard(ShareActivity.this);
                    }
                    if (newState == BottomSheetLayout.State.HIDDEN) {
                        ShareActivity.this.bottomSheet.removeOnSheetStateChangeListener(this);
                    }
                }
            });
            // Posted so the sheet is configured and shown on a later pass of the UI thread, after
            // the content view set in onCreate.
            bottomSheet.post(new Runnable() {
                @Override
                public void run() {
                    ShareActivity.this.bottomSheet.setPeekSheetTranslation(0.0f);
                    // Closing the sheet ends the activity with no transition animation, and the
                    // listener removes itself so it runs once.
                    ShareActivity.this.bottomSheet.addOnSheetDismissedListener(new com.flipboard.bottomsheet.OnSheetDismissedListener() {
                        @Override
                        public void onDismissed(BottomSheetLayout bottomSheet) {
                            ShareActivity.this.finish();
                            overridePendingTransition(0, 0);
                            bottomSheet.removeOnSheetDismissedListener(this);
                        }
                    });
                    ShareActivity.this.bottomSheet.showWithSheetView(composeView.contentView);
                }
            });
        } else {
            getMessageBar().show(getString(R.string.flip_error_generic));
        }
    }

    @Override
    public String getScreenName() {
        return "share";
    }

}
