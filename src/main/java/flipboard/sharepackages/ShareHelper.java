/*
 * Builds and dispatches a share of a feed item to a chosen target app. shareItem optionally
 * renders the item as an image card, wraps the resulting URI in a SharePackage and shortens URLs
 * on the io scheduler through ShareUrlShortener. It then composes the message with
 * generatePackageText. On the main thread it picks one of three intent builders by the target's
 * package name and logs a usage event. The card view is inflated and bound while shareItem runs,
 * but the intents and the usage event happen only when the caller subscribes to the returned
 * Observable.
 */
package flipboard.sharepackages;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import flipboard.activities.FlipboardActivity2;
import flipboard.gui.Toaster;
import flipboard.model.FeedItem;
import flipboard.perf.AdUtil;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.StringFormatter;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ShareUtil;

import java.io.File;
import java.util.Locale;

public final class ShareHelper {

    public static Observable<?> shareItem(final FlipboardActivity2 activity, final Section section, final FeedItem item,
                                          final Intent intent, final String nav_from) {
        // True for every target except the one package compared here. The value becomes
        // renderArticleImage's hasLogo argument, so the card's logo is hidden only for that
        // target.
        final boolean isWhatsApp = !"com.facebook.orca".equals(intent.getComponent().getPackageName());

        final Observable<Uri> imageUri;

        // Only flipmag items with an image get a rendered card. Otherwise a single null URI keeps
        // the chain the same shape, and later steps treat null as text only.
        if (item.getAvailableImage() != null && item.isFlipmagItem()) {
            imageUri = renderArticleImage(activity, section, item, isWhatsApp);
        } else {
            imageUri = Observable.just((Uri) null);
        }

        return imageUri
                .map(new Func1<Uri, SharePackage>() {
                    @Override
                    public SharePackage call(Uri uri) {
                        SharePackage sp = new SharePackage();
                        sp.imageUri = uri;
                        sp.id = item.getIdString();
                        sp.sourceURL = item.getSourceURL();
                        return sp;
                    }
                })
                .observeOn(Schedulers.io())
                .flatMap(createShortenAction(activity, section, item))
                .doOnNext(new rx.functions.Action1<SharePackage>() {
                    @Override
                    public void call(SharePackage sharePackage) {
                        boolean hasImage = sharePackage.imageUri != null;
                        // hasImage is passed as hasFallbackTitle, so the title is left out of the
                        // text whenever a card image is attached; the card already renders the
                        // title.
                        sharePackage.text = generatePackageText(activity, section, item, sharePackage.shortURL, sharePackage.sectionUrl, hasImage);
                    }
                })
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(new rx.functions.Action1<SharePackage>() {
                    @Override
                    public void call(final SharePackage sharePackage) {
                        boolean doShare = false;
                        final String packageName = intent.getComponent().getPackageName();
                        // Three routes: a dedicated builder for this package, an SMS-style builder
                        // for the three messaging packages, and doShare with the caller's own
                        // intent for everything else.
                        if ("com.whatsapp".equals(packageName)) {
                            shareToWhatsApp(activity, sharePackage.text, sharePackage.imageUri);
                        } else if ("com.google.android.talk".equals(packageName) || "com.google.android.apps.messaging".equals(packageName) || "com.android.mms".equals(packageName)) {
                            shareSms(activity, packageName, sharePackage.text, sharePackage.imageUri);
                        }else{
                            doShare = true;
                        }
                        if (doShare) {
                            doShare(activity, intent, item, sharePackage.shortURL, sharePackage.imageUri);
                        }
                        // Logged after the chosen intent is started. The category is section or
                        // item depending on the item, and the target package name is passed along.
                        UsageEvent event = AdUtil.createUsageEvent(item.isSection() ? UsageEvent.EventCategory.section : UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, packageName);
                        event.set(UsageEvent.CommonEventData.nav_from, nav_from);
                        event.submit();
                    }
                });
    }

    /**
     * Factory for the flatMap step; each call returns a new shortener bound to the given item,
     * section and activity.
     */
    public static Func1<SharePackage, Observable<SharePackage>> createShortenAction(FlipboardActivity2 activity, Section section, FeedItem item) {
        return new ShareUrlShortener(item, section, activity);
    }

    /**
     * Inflates the card with no parent and maps its ready event to a content URI of a JPEG
     * snapshot. The mapping is defined before bindItem runs; the work inside it happens when the
     * view emits.
     */
    public static Observable<Uri> renderArticleImage(final FlipboardActivity2 activity, final Section section, final FeedItem item,
                                                     final boolean hasLogo) {
        SharePackageView view = (SharePackageView) activity.getLayoutInflater().inflate(R.layout.package_article, null);
        Observable<Uri> readyEvent = view.getReadyEvents().map(new Func1<SharePackageView, Uri>() {
            @Override
            public Uri call(SharePackageView sharePackageView) {
                Uri uri = null;

                // RGB_565 stores two bytes per pixel without alpha, half the memory of ARGB_8888.
                Bitmap bitmap = Bitmap.createBitmap(sharePackageView.getMeasuredWidth(),
                        sharePackageView.getMeasuredHeight(), Bitmap.Config.RGB_565);

                // Drawing relies on the measure and layout done before the ready signal.
                sharePackageView.draw(new Canvas(bitmap));

                // Store the rendered image in a file that other apps can read through the file provider.
                if (bitmap != null) {
                    // A timestamp-based file name, so shares made in different milliseconds get
                    // separate files in the cache.
                    File file = DisplayUtil.getOwnCacheFile(activity, "share_images", System.currentTimeMillis() + ".jpg");
                    // If no cache file is available the URI stays null and the share goes on as
                    // text only.
                    if (file != null) {
                        ShareUtil.saveBitmapAsJpeg(bitmap, file);
                        // A FileProvider content URI lets the receiving app read the file once the
                        // intent grants read permission.
                        uri = FileProvider.getUriForFile(activity,
                                activity.getResources().getString(R.string.share_file_provider_authorities), file);
                    }
                }
                // The bitmap's pixel memory is released once the JPEG has been written.
                bitmap.recycle();
                return uri;
            }
        });
        // Binding starts either the image load or the fallback; the ready signal comes from there.
        view.bindItem(section, item, hasLogo);
        return readyEvent;
    }

    /**
     * Targets this package directly. With an image it sends a JPEG stream plus the text, otherwise
     * plain text only. If the app is missing, a toast is shown instead of the exception
     * propagating.
     */
    private static void shareToWhatsApp(Activity activity, String text, Uri imageUri) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setPackage("com.whatsapp");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        if (imageUri != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.setType("image/jpeg");
        } else {
            shareIntent.setType("text/plain");
        }
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
            new Toaster(activity, "WhatsApp is not installed.", (byte) 0).show();
        }
    }

    /**
     * Same shape as shareToWhatsApp, but it also fills sms_body for apps that read the message
     * from that extra. It has no ActivityNotFoundException handler, so a missing app reaches the
     * Rx chain's error path.
     */
    private static void shareSms(Activity activity, String packageName, String text, Uri imageUri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if (packageName != null) {
            shareIntent.setPackage(packageName);
        }
        shareIntent.putExtra("sms_body", text);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        if (imageUri != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.setType("image/jpeg");
        } else {
            shareIntent.setType("text/plain");
        }
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(shareIntent);
    }

    /**
     * Fills the caller's intent with a subject and text and starts it. The link is the short URL,
     * or the source URL when shortening gave none, optionally combined with a body. Email targets
     * get HTML with an excerpt, links and a footer; the others get plain text.
     */
    private static void doShare(FlipboardActivity2 activity, Intent intent, FeedItem item, String packageShortURL, Uri imageUri) {
        String shortURL;
        if (packageShortURL != null) {
            shortURL = packageShortURL;
        } else {
            shortURL = item.getSourceURL();
        }
        // The launched activity is cleared from the task when that task is reset.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // Provisional text; it is overwritten by the final EXTRA_TEXT further down.
        intent.putExtra(Intent.EXTRA_TEXT, shortURL);
        String title;
        String subject;
        // Status items get a subject of the form noun by author on service, with no title. The two
        // branches differ only in the noun chosen.
        if (item.isStatus()) {
            String format = activity.getString(R.string.tweet_by_name_on_service_format);
            String authorDisplayName = item.getAuthorDisplayName();
            String service = StringUtil.capitalize(item.getService());
            if ("twitter".equalsIgnoreCase(service)) {
                subject = StringFormatter.format(format, activity.getString(R.string.tweet), authorDisplayName, service);
                title = null;
            } else {
                subject = StringFormatter.format(format, activity.getString(R.string.status_update), authorDisplayName,
                        service);
                title = null;
            }
        } else {
            // A null title becomes empty, so the formatted subject never contains a null title.
            title = item.getTitle();
            if (title == null) {
                title = "";
            }
            if (item.isPost()) {
                subject = StringFormatter.format("%s: %s", activity.getString(R.string.article), title);
            } else if (item.isVideo()) {
                subject = StringFormatter.format("%s: %s", activity.getString(R.string.video), title);
            } else if (item.isImage()) {
                subject = StringFormatter.format("%s: %s", activity.getString(R.string.picture), title);
            } else if (item.isAlbum()) {
                subject = StringFormatter.format("%s: %s", activity.getString(R.string.album), title);
            } else if (item.isAudio()) {
                subject = StringFormatter.format("%s: %s", activity.getString(R.string.audio), title);
            } else if (item.isSection()) {
                subject = StringFormatter.format(activity.getString(R.string.you_might_like_section_on_flipboard_format),
                        title);
            } else {
                // Any other item kind gets no subject extra.
                subject = null;
            }
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        String body = null;
        boolean isEmail;
        // Email detection is a case-insensitive substring match for mail on the component's string
        // form.
        if (intent.getComponent().toString().toLowerCase(Locale.US).contains("mail")) {
            String strippedExcerptText = item.getStrippedExcerptText();
            if (!TextUtils.isEmpty(strippedExcerptText)) {
                intent.setType("text/html");
                // Removes soft hyphens (U+00AD) and caps the excerpt at 300 characters. A
                // 420-character excerpt becomes its first 297 characters plus ..., exactly 300.
                body = strippedExcerptText.replaceAll("\u00ad", "");
                if (body.length() > 300) {
                    body = StringFormatter.format("%s...", body.substring(0, 297));
                }
            }
            isEmail = true;
        } else {
            String plainText;
            if (item.isStatus()) {
                plainText = item.getPlainText();
            } else {
                plainText = item.getTitle();
            }
            // Skip the text when the subject already contains the title.
            body = subject != null && plainText != null && plainText.equals(item.getTitle())
                    && subject.contains(plainText) ? null : plainText;
            intent.setType("text/plain");
            isEmail = false;
        }
        // Three cases for the final text. With no body, only the link is sent, as an anchor or
        // section blurb for email. A body without URLs is followed by the link: for plain text,
        // body B and link L give B, a blank line, then L. A body that already has URLs replaces
        // the link.
        if (TextUtils.isEmpty(body)) {
            if (isEmail) {
                if (item.isSection()) {
                    // The section template receives the title and then the link twice.
                    shortURL = StringFormatter.format(activity.getString(R.string.check_out_section_format), title,
                            shortURL, shortURL);
                } else {
                    shortURL = StringFormatter.format("<a href=%s>%s</a>", shortURL, shortURL);
                }
            }
        } else if (DisplayUtil.findUrls(body, 0).isEmpty()) {
            if (isEmail) {
                if (item.isSection()) {
                    shortURL = StringFormatter.format("%s<br/><br/>%s",
                            StringFormatter.format(activity.getString(R.string.check_out_section_format), title,
                                    shortURL, shortURL), body);
                } else {
                    shortURL = StringFormatter.format("%s<br/><br/><a href=%s>%s</a>", body, shortURL, shortURL);
                }
            } else {
                shortURL = StringFormatter.format("%s\n\n%s", body, shortURL);
            }
        } else {
            // The body's own URLs stand in for the short link.
            shortURL = body;
        }
        // Email text is the HTML built above plus a formatted footer, converted into styled text
        // by Html.fromHtml.
        if (isEmail) {
            intent.putExtra(Intent.EXTRA_TEXT,
                    Html.fromHtml(StringFormatter.format("%s<br/><br/>%s", shortURL,
                            StringFormatter.format(activity.getString(R.string.email_body_footer_format),
                                    "http://app.example", FlipboardManager.getInstance().appName))));
            if (imageUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                // An attached image overrides any HTML type set earlier.
                intent.setType("image/jpeg");
            }
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, shortURL);
        }
        // Starts the caller-supplied intent, whose component was chosen before shareItem was
        // called.
        activity.startActivity(intent);
    }

    /**
     * Chooses a string template by section kind. Public magazine feeds, topic feeds and public
     * profile feeds mention the section title and section URL. Section items use the
     * you-might-like template, and everything else uses the no-section template. Each non-section
     * template has a variant with the item title. An empty short URL falls back to the source URL.
     */
    private static String generatePackageText(FlipboardActivity2 activity, Section sectionData, FeedItem item,
                                              String shortURL, String sectionUrl, boolean hasFallbackTitle) {
        if (TextUtils.isEmpty(shortURL)) {
            shortURL = item.getSourceURL();
        }
        // hasFallbackTitle receives hasImage from shareItem, so the title is included only when no
        // card image was attached and the item has a title.
        boolean includeTitle = !hasFallbackTitle && item.getTitle() != null;

        // The section branches need a section URL from the shortener. Magazine and profile feeds
        // also need the table-of-contents section not marked private; topic feeds skip that check.
        if (sectionUrl != null && sectionData.isMagazineFeed() && !sectionData.tocSection.get_private()) {
            if (includeTitle) {
                return StringFormatter.format(activity.getString(R.string.share_package_story_magazine_with_title),
                        item.getTitle(), shortURL, sectionData.getDisplayTitle(), sectionUrl);
            } else {
                return StringFormatter.format(activity.getString(R.string.share_package_story_magazine),
                        shortURL, sectionData.getDisplayTitle(), sectionUrl);
            }
        } else if (sectionUrl != null && sectionData.isTopicFeed()) {
            if (includeTitle) {
                return StringFormatter.format(activity.getString(R.string.share_package_story_topic_with_title),
                        item.getTitle(), shortURL, sectionData.getDisplayTitle(), sectionUrl);
            } else {
                return StringFormatter.format(activity.getString(R.string.share_package_story_topic),
                        shortURL, sectionData.getDisplayTitle(), sectionUrl);
            }
        } else if (sectionUrl != null && sectionData.isProfileFeed() && !sectionData.tocSection.get_private()) {
            if (includeTitle) {
                return StringFormatter.format(activity.getString(R.string.share_package_story_generic_with_title),
                        item.getTitle(), shortURL, sectionData.getDisplayTitle(), sectionUrl);
            } else {
                return StringFormatter.format(activity.getString(R.string.share_package_story_generic),
                        shortURL, sectionData.getDisplayTitle(), sectionUrl);
            }
        } else if (item.isSection()) {
            return StringFormatter.format(activity.getString(R.string.you_might_like_section_on_flipboard_format), shortURL);
        }
        else {
            if (includeTitle) {
                return StringFormatter.format(activity.getString(R.string.share_package_story_no_section_with_title),
                        item.getTitle(), shortURL);
            } else {
                return StringFormatter.format(activity.getString(R.string.share_package_story_no_section),
                        shortURL);
            }
        }
    }


}
