/*
 * Derives display text and drawables for section covers and feed items from FeedItem, Section and
 * config data, all through static methods. The text helpers share one fallback chain:
 * getAttributionText, getSourceLabel and getImageAttributionText fall back on getSourceName, which
 * in turn falls back on getHostFromUrl. getHostFromUrl strips a common subdomain and drops the CDN
 * and short-link hosts. pickCoverItem ranks up to 20 entries with scoreCoverItem, and blurBitmap
 * shrinks the image through scaleBitmap before a RenderScript blur. getGradientDrawable keeps its
 * results in a shared LRU cache, and many methods read the FlipboardManager singleton for the
 * user, typefaces and resources.
 */
package flipboard.gui.section;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.section.cover.SectionContributor;
import flipboard.model.Commentary;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.Metric;
import flipboard.service.ConfigAccessor;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.StringFormatter;
import flipboard.toolbox.HashUtil;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.UrlUtil;
import flipboard.util.DateFormatter;
import flipboard.util.FeedTextHelper;
import flipboard.util.FlipboardIntents;
import flipboard.util.ImageLoader;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static members; the gradient cache is its one piece of mutable state, and every
 * caller in the process shares it.
 */
public final class SectionCoverUtil {

    /**
     * Least-recently-used cache of up to 10 gradient drawables, keyed by a hash of start color,
     * step count and gravity; getGradientDrawable returns the cached instance itself, so callers
     * with equal arguments share one Drawable object.
     */
    private static final LruCache<Integer, Drawable> drawableCache = new LruCache<>(10);
    /**
     * Six opaque avatar background colors; getAvatarDrawable picks one by the name's hash code, so
     * a given name always gets the same color.
     */
    private static final int[] AVATAR_COLORS = {
            Color.argb(255, 225, 22, 25),
            Color.argb(255, 16, 110, 182),
            Color.argb(255, 13, 116, 43),
            Color.argb(255, 253, 111, 45),
            Color.argb(255, 159, 194, 68),
            Color.argb(255, 134, 10, 96),
    };

    /**
     * Suffixes for powers of 1000 used by formatCount: index sup - 1 holds the suffix for
     * 1000^sup, so 'k' is 1000^1 and 'E' is 1000^6.
     */
    private static final char[] COUNT_SUFFIXES = { 'k', 'M', 'G', 'T', 'P', 'E' };

    /**
     * Returns null for section-cover items; otherwise walks a fallback chain and returns the first
     * non-empty value: the title, the primary item's plain text, the stripped excerpt, then the
     * first URL, or null when all are missing.
     */
    public static String getHeadline(FeedItem item) {
        if (item.isSectionCover()) {
            return null;
        }
        if (!StringUtil.isEmpty(item.getTitle())) {
            return item.getTitle();
        }
        // getPrimaryItem must be non-null here, since its plain text is read without a check.
        String primaryText = item.getPrimaryItem().getPlainText();
        if (!StringUtil.isEmpty(primaryText)) {
            return primaryText;
        }
        if (!StringUtil.isEmpty(item.getStrippedExcerptText())) {
            return item.getStrippedExcerptText();
        }
        if (item.getUrls() != null && !item.getUrls().isEmpty()) {
            return item.getUrls().get(0);
        }
        return null;
    }

    /**
     * Prefers the item's explicit image attribution and otherwise falls back on getSourceName; a
     * null or empty result is returned unformatted, so callers can get null, while any other value
     * is placed into the photo attribution format string.
     */
    public static String getImageAttributionText(FeedItem item) {
        String imageAttribution = item.getImageAttribution() != null ? item.getImageAttribution() : SectionCoverUtil.getSourceName(item);
        return StringUtil.isEmpty(imageAttribution) ? imageAttribution : StringFormatter.format(FlipboardManager.getInstance().getResources().getString(R.string.section_cover_photo_attribution_format), imageAttribution);
    }

    /**
     * Collects the section's contributors, putting the current user first,
     * then puts the item's primary author at the front of the list.
     */
    public static List<SectionContributor> getContributors(Section section, FeedItem item) {
        List<SectionContributor> contributors = new ArrayList<>();
        // Contributors are skipped entirely when the item hides them, though the primary author is
        // still added below; a section entry counts only if its type is "contributor" and it has a
        // display name.
        if (!item.getHideContributors() && section != null && section.contributors != null) {
            for (Commentary contributor : section.contributors) {
                String name = contributor.authorDisplayName;
                Image image = contributor.authorImage;
                if ("contributor".equals(contributor.type) && !StringUtil.isEmpty(name)) {
                    SectionContributor sectionContributor = new SectionContributor(name, image);
                    // Inserting at index 0 moves the current user ahead of contributors already
                    // added, while others keep section order: section [A, Me, B] yields [Me, A,
                    // B].
                    if (FlipboardManager.getInstance().getUser().userId.equals(contributor.userid)) {
                        contributors.add(0, sectionContributor);
                    } else {
                        contributors.add(sectionContributor);
                    }
                }
            }
        }

        // The primary author is added after the loop so it ends at index 0, ahead of the current
        // user: [Me, A, B] with primary author P becomes [P, Me, A, B].
        String primaryAuthor = item.getPrimaryItem().getAuthorDisplayName();
        Image primaryAuthorImage = item.getPrimaryItem().getAuthorImage();
        if (!StringUtil.isEmpty(primaryAuthor)) {
            contributors.add(0, new SectionContributor(primaryAuthor, primaryAuthorImage));
        }

        return contributors;
    }

    /**
     * Build byline from a list of contributors.
     */
    public static String buildByline(List<SectionContributor> contributors, int maxDisplayCount) {
        // Only the first maxDisplayCount contributors are named; when all fit, the last name goes
        // into the "and" format, and when some are hidden their count is reported instead. An
        // empty list or a cap of zero or below returns null.
        Context context = FlipboardManager.getInstance().appContext;
        int contributorCount = Math.min(maxDisplayCount, contributors.size());
        String byline = null;
        if (contributorCount <= 1) {
            if (contributorCount == 1) {
                String authorFormat = context.getString(R.string.toc_magazine_byline);
                byline = StringFormatter.format(authorFormat, contributors.get(0).name);
            }
        } else {
            StringBuilder names = new StringBuilder();
            // Joins every shown name except the last with commas: [A, B, C, D] with max 3 gives
            // contributorCount 3 and names "A, B".
            for (int i = 0; i < contributorCount - 1; i++) {
                names.append(contributors.get(i).name);
                if (i + 1 < contributorCount - 1) {
                    names.append(", ");
                }
            }

            // Negative when the cap exceeds the list size, but it is only read in the branch where
            // more contributors exist than the cap.
            int remainingContributorCount = contributors.size() - maxDisplayCount;
            // All contributors fit, so the last shown name is its own format argument: [A, B, C]
            // with max 3 passes "A, B" and "C".
            if (contributors.size() <= maxDisplayCount) {
                String oxfordCommaFormat = context.getString(R.string.section_cover_by_xx_and_x_format);
                byline = StringFormatter.format(oxfordCommaFormat, names.toString(), contributors.get(contributorCount - 1).name);
            } else {
                // Some contributors are hidden, so the last shown name joins the comma list and
                // the hidden count is reported: [A, B, C, D] with max 3 gives "A, B, C" and a
                // count of 1, which selects the singular "other person" format.
                names.append(", ").append(contributors.get(contributorCount - 1).name);
                String remainingContributorFormat;
                if (remainingContributorCount == 1) {
                    remainingContributorFormat = context.getString(R.string.section_cover_by_x_and_n_other_person_format);
                } else {
                    remainingContributorFormat = context.getString(R.string.section_cover_by_xx_and_n_others_format);
                }
                byline = StringFormatter.format(remainingContributorFormat, names.toString(), remainingContributorCount);
            }
        }

        return byline;
    }

    /**
     * Returns the host display name, or the host of the source url when the display name
     * is missing or a Flipboard CDN host.
     */
    public static String getSourceName(FeedItem item) {
        // The CDN test is a substring match, so any display name containing that host is replaced;
        // the result is null when the source URL has no usable host or points at an excluded host.
        String sourceName = (item.getHostDisplayName() == null || item.getHostDisplayName().contains("cdn.flipboard.com")) ?
                getHostFromUrl(item.getSourceURL()) : item.getHostDisplayName();
        return sourceName;
    }

    /**
     * Extract host from given url unless it is a flipboard link.
     * Also removes a leading www., api., m. or image. subdomain.
     */
    private static String getHostFromUrl(String urlString) {
        String domain = UrlUtil.getHost(urlString);
        if (domain != null) {
            if (domain.startsWith("www.")) {
                domain = domain.substring(4);
            } else if (domain.startsWith("api.")) {
                domain = domain.substring(4);
            } else if (domain.startsWith("m.")) {
                domain = domain.substring(2);
            } else if (domain.startsWith("image.")) {
                domain = domain.substring(6);
            }

            // These substring checks run after stripping; if either host appears anywhere in the
            // domain, null is returned, as it is when UrlUtil finds no host.
            if (!domain.contains("cdn.flipboard.com") && !domain.contains("flip.it")) {
                return domain;
            }
        }
        return null;
    }

    /**
     * Fills the terms format with the configured terms-of-service and privacy-policy URLs and
     * parses it as HTML. Each resulting URLSpan is then swapped for a ClickableSpan that opens the
     * page through FlipboardIntents, passing the link's visible text, its URL and the given
     * source.
     */
    public static void setTermsText(final TextView textView, final String source) {
        String termsOfServiceUrl = ConfigAccessor.getConfig().TermsOfUseURLString;
        String privacyPolicyUrl = ConfigAccessor.getConfig().PrivacyPolicyURLString;
        String termsText = textView.getResources().getString(flipboard.app.R.string.first_launch_category_picker_terms_format);
        String termsHtml = StringFormatter.format(termsText, termsOfServiceUrl, privacyPolicyUrl);
        final Spanned htmlSpanned = Html.fromHtml(termsHtml);
        final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(htmlSpanned);
        // The span array is fetched once before the loop, so adding and removing spans inside the
        // loop does not change which spans are visited.
        URLSpan[] urlSpans = spannableStringBuilder.getSpans(0, htmlSpanned.length(), URLSpan.class);
        for (final URLSpan span : urlSpans) {
            // Start, end and flags are read before removeSpan, after which getSpanStart would
            // return -1; the new span reuses the same range and flags so it covers exactly the
            // original link text.
            final int youllSpanStart = spannableStringBuilder.getSpanStart(span);
            final int youllSpanEnd = spannableStringBuilder.getSpanEnd(span);
            int spanFlags = spannableStringBuilder.getSpanFlags(span);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // The visible link text is read from the builder at click time and passed
                    // along with the span's URL.
                    CharSequence link = spannableStringBuilder.subSequence(youllSpanStart, youllSpanEnd);
                    FlipboardIntents.openWebPage(textView.getContext(), link.toString(), span.getURL(), source);
                }
            };
            spannableStringBuilder.setSpan(clickableSpan, youllSpanStart, youllSpanEnd, spanFlags);
            spannableStringBuilder.removeSpan(span);
        }
        textView.setText(spannableStringBuilder);
    }

    /**
     * Wraps given text reference to apply medium typeface on it.
     *
     * @param text        text to wrap.
     * @param leadingChar index before which typeface will be applied.
     * @return SpannableString containing given text with applied span.
     */
    private static SpannableString applyLeadingSpan(CharSequence text, int leadingChar) {
        // The span covers [0, leadingChar); when leadingChar is longer than the text no span is
        // set and the text is returned unstyled, and a leadingChar of 0 gives an empty range.
        SpannableString spannableString = new SpannableString(text);
        if (text.length() >= leadingChar) {
            FlipboardManager flipboardManager = FlipboardManager.getInstance();
            spannableString.setSpan(new FeedTextHelper.TypefaceSpan(flipboardManager.getMediumTypeface()), 0, leadingChar, 0);
        }
        return spannableString;
    }

    /**
     * Returns null for a null item, and also when no part is available. Otherwise the result is
     * assembled from source, date and author, in that order. Each step passes the text so far and
     * the next part to the publisher/author format string. Items with an author section link use
     * its title as the source and get author links. Other items use getSourceName and may get a
     * price prefix.
     */
    public static CharSequence getAttributionText(Context context, Section section, FeedItem item, int maxWidth) {
        if (item == null) {
            return null;
        }

        CharSequence attribution = null;
        FeedSectionLink authorSectionLink = item.getAuthorSectionLink();
        if (authorSectionLink != null) {
            String attributionText = authorSectionLink.title;

            // Don't display a Flipboard CDN host as attribution text.
            if (attributionText != null && attributionText.contains("cdn.flipboard.com")) {
                attributionText = null;
            }

            String itemAuthor = item.getAuthorDisplayName();
            boolean hasAttribution = !TextUtils.isEmpty(attributionText);
            boolean hasAuthor = !TextUtils.isEmpty(itemAuthor);
            // True when the current section is the author's own section; the title is then left
            // out and no links are added below.
            boolean showLink = section != null && section.matchesLink(authorSectionLink);
            if (hasAttribution && !showLink) {
                // An author identical to the title is dropped so the name appears once; equality
                // here is exact and case-sensitive, unlike the case-insensitive check in the other
                // branch.
                if (hasAuthor && attributionText.equals(itemAuthor)) {
                    hasAuthor = false;
                }
                attribution = attributionText;
            }

            if (!item.hideTimelineDate()) {
                // getDateCreated is in seconds; multiplying by 1000L gives milliseconds in long
                // arithmetic, e.g. 1500000000 becomes 1500000000000 without int overflow.
                String formattedDate = DateFormatter.formatDate(context, item.getDateCreated() * 1000L).toString();
                if (TextUtils.isEmpty(attribution)) {
                    attribution = formattedDate;
                } else {
                    attribution = StringFormatter.format(context.getString(R.string.publisher_author_attribution_format), attribution, formattedDate);
                }
            }

            if (hasAuthor) {
                if (TextUtils.isEmpty(attribution)) {
                    attribution = itemAuthor;
                } else {
                    attribution = StringFormatter.format(context.getString(R.string.publisher_author_attribution_format), attribution, itemAuthor);
                }
            }

            if (!TextUtils.isEmpty(attribution) && !showLink) {
                // The medium typeface covers only the title prefix; when there is no title the
                // length passed is 0, giving an empty range.
                SpannableString spannedAttribution = applyLeadingSpan(attribution, hasAttribution ? attributionText.length() : 0);

                // Only author-type links are passed to linkifySpannable; other section links on
                // the item are not linked here.
                List<FeedSectionLink> authorSectionLinks = new ArrayList<>();
                for (FeedSectionLink feedSectionLink : item.getSectionLinks()) {
                    if (feedSectionLink.isAuthor()) {
                        authorSectionLinks.add(feedSectionLink);
                    }
                }
                attribution = FeedTextHelper.linkifySpannable(spannedAttribution, authorSectionLinks, section,
                        item.getFlintAd(), "sectionLink", maxWidth,
                        false, FlipboardManager.getInstance().getMediumTypeface());
            }

        } else {
            // Without an author section link the host name is the source, and an author equal to
            // it ignoring case is dropped, e.g. host "example.com" and author "Example.com" show
            // once.
            String hostname = getSourceName(item);
            String itemAuthor = item.getAuthorDisplayName();
            boolean hasAttribution = hostname != null;
            // Here author presence is a null check, not an emptiness check, unlike the branch
            // above.
            boolean hasAuthor = itemAuthor != null;

            if (hasAttribution && hasAuthor && itemAuthor.equalsIgnoreCase(hostname)) {
                hasAuthor = false;
            }

            if (hasAttribution) {
                attribution = hostname;
            }

            if (!item.hideTimelineDate()) {
                String formattedDate = DateFormatter.formatDate(context, item.getDateCreated() * 1000L).toString();
                if (TextUtils.isEmpty(attribution)) {
                    attribution = formattedDate;
                } else {
                    attribution = StringFormatter.format(context.getString(R.string.publisher_author_attribution_format), attribution, formattedDate);
                }
            }

            if (hasAuthor) {
                if (TextUtils.isEmpty(attribution)) {
                    attribution = itemAuthor;
                } else {
                    attribution = StringFormatter.format(context.getString(R.string.publisher_author_attribution_format), attribution, itemAuthor);
                }
            }

            // The price is added only when a host name exists, and it goes in front: the format
            // receives the price first and the styled attribution second.
            if (hasAttribution) {
                attribution = applyLeadingSpan(attribution, hostname.length());
                String itemPrice = item.getItemPrice();
                if (!TextUtils.isEmpty(itemPrice)) {
                    attribution = StringFormatter.format(context.getString(R.string.publisher_author_attribution_format), itemPrice, attribution);
                }
            }
        }

        return attribution;
    }

    /**
     * Requires a non-null section. Single-author sections get the author name unchanged; otherwise
     * the host is prefixed unless the author already contains it, e.g. "Jane" and "example.com"
     * give "example.com / Jane". With no author the host alone is returned, which may be null.
     */
    public static String getAuthorWithSource(Section section, FeedItem item) {
        String authorDisplayName = item.getAuthorDisplayName();
        if (!section.singleAuthor) {
            String itemDomainHost = getHostFromUrl(item.getSourceURL());
            if (TextUtils.isEmpty(authorDisplayName)) {
                authorDisplayName = itemDomainHost;
            } else {
                if (!TextUtils.isEmpty(itemDomainHost) && !authorDisplayName.contains(itemDomainHost)) {
                    authorDisplayName = itemDomainHost + " / " + authorDisplayName;
                }
            }
        }
        return authorDisplayName;
    }

    /**
     * Returns "author • excerpt", the excerpt alone, or the author alone. The author is dropped
     * whenever it and the source label contain one another. Because getSourceLabel falls back on
     * the author name itself, an item with no other label loses its author here; a status item by
     * "Jane" yields only its excerpt.
     */
    public static String getSubtitle(FeedItem item) {
        String excerpt = item.getStrippedExcerptText();

        String author = item.getAuthorDisplayName();
        String sourceLabel = getSourceLabel(item);

        if (sourceLabel != null && author != null && (sourceLabel.contains(author) || author.contains(sourceLabel))) {
            author = null;
        }

        if (author != null) {
            if (excerpt != null) {
                // The result reads like "Jane • Great read"; with a null excerpt the author stands
                // alone.
                author = author + " \u2022 " + excerpt;
            }
        } else {
            author = excerpt;
        }

        return author;
    }

    /**
     * Gets the author section name if available, otherwise the source name;
     * falls back to the author display name.
     */
    public static String getSourceLabel(FeedItem item) {
        String sourceLabel = null;
        // Status items skip the author link and source name and go straight to the author display
        // name below.
        if (!item.isStatus()) {
            FeedSectionLink authorSectionLink = item.getAuthorSectionLink();
            if (authorSectionLink != null && authorSectionLink.title != null) {
                sourceLabel = authorSectionLink.title;
            } else {
                sourceLabel = getSourceName(item);
            }
        }
        if (sourceLabel == null) {
            sourceLabel = item.getAuthorDisplayName();
        }

        return sourceLabel;
    }

    /**
     * Find the first item with an image within the first few items.
     */
    public static FeedItem findFirstImageItem(List<FeedItem> items) {
        // With the post-increment check, items 0 through 9 are examined; at the eleventh item i
        // equals 10 and the loop stops.
        int MAX = 10;
        int i = 0;
        if (items != null && !items.isEmpty()) {
            for (FeedItem item : items) {
                if (i++ >= MAX) {
                    break;
                }
                if (item.getAvailableImage() != null) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Scans at most 20 entries, counting each child of a group as one entry, and keeps the highest
     * scoreCoverItem result. Ties keep the earlier item because the comparison is strict. Null or
     * empty input returns null.
     */
    public static FeedItem pickCoverItem(List<FeedItem> items) {
        int MAX = 20;
        FeedItem coverItem = null;
        // Starting at -2 means items scoring -2, the user's own, are never chosen, while a -1 item
        // is kept if nothing scores higher.
        int highScore = -2;
        int i = 0;
        if (items != null && !items.isEmpty()) {
            for (FeedItem item : items) {
                if (i >= MAX) {
                    break;
                }
                if (item.isGroup()) {
                    // Group children are scored in place of the group and share the 20-entry
                    // budget; when it runs out the inner break ends the group and the outer check
                    // ends the scan.
                    for (FeedItem groupedItem : item.getItems()) {
                        if (i >= MAX) {
                            break;
                        }
                        int score = scoreCoverItem(groupedItem, i);
                        if (score > highScore) {
                            highScore = score;
                            coverItem = groupedItem;
                        }
                        i++;
                    }
                } else {
                    int score = scoreCoverItem(item, i);
                    if (score > highScore) {
                        highScore = score;
                        coverItem = item;
                    }
                    i++;
                }
            }
            // Reached only when every scanned entry scored -2 or nothing was scanned, e.g. a list
            // holding only a childless group; the first entry is then returned even if it is a
            // group or the user's own item.
            if (coverItem == null) {
                // fall back to the first item
                coverItem = items.get(0);
            }
        }
        return coverItem;
    }

    /**
     * Scores -2 for the user's own item, -1 when the item cannot be a cover, and 0 for a coverable
     * item at index 0. A coverable item at a later index scores its image's pixel count, capped at
     * the screen area. A later image with any pixels therefore beats index 0: on a 1080x1920
     * screen a 500x400 image at index 3 scores min(2073600, 200000) = 200000.
     */
    private static int scoreCoverItem(FeedItem item, int i) {
        FlipboardManager fm = FlipboardManager.getInstance();

        // The user's own items can't be cover items.
        if (fm.getUser().isFromUser(item)) {
            return -2;
        }

        // Excluded are items hidden on covers, items with a positive nsfw value and items that
        // canShowOnCover rejects.
        boolean canCoverItem = !item.getHideOnCover() && !(item.getNsfw() > 0)
                && item.canShowOnCover();

        Image image = item.getAvailableImage();

        // Skip graphics, "noCrop" images and posts without a title
        canCoverItem = canCoverItem && image != null && !image.isGraphic() && !image.noCrop()
                && (!item.isPost() || !TextUtils.isEmpty(item.getTitle()));

        if (!canCoverItem) {
            return -1;
        } else if (i != 0) {
            int r = Math.min(DisplayUtil.getScreenHeight() * DisplayUtil.getScreenWidth(), item.getAvailableImage().getNumPixels());
            // i / 20 is integer division, so weight is 1 for every index below 20, which covers
            // every index pickCoverItem passes.
            int weight = 1 - i / 20;
            return r * weight;
        } else {
            return 0;
        }
    }

    public static Bitmap blurBitmap(Context context, Bitmap bitmap) {
        Bitmap blurredBitmap;

        // Returns null for empty dimensions, and also when scaling yields a zero side or fails, so
        // callers must handle null.
        if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return null;
        } else {
            // Scale down bitmap before blurring
            blurredBitmap = scaleBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight());
            if (blurredBitmap == null) {
                return null;
            }

            RenderScript rs = RenderScript.create(context);
            Allocation input = Allocation.createFromBitmap(rs, blurredBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            Allocation output = Allocation.createTyped(rs, input.getType());
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            // 25 is the largest radius ScriptIntrinsicBlur accepts.
            script.setRadius(25f);
            script.setInput(input);
            script.forEach(output);
            // The blur result overwrites the scaled copy, so the returned bitmap is one tenth of
            // the original on each side, e.g. 1080x720 in, 108x72 out; the RenderScript objects
            // are released only after this copy completes.
            output.copyTo(blurredBitmap);
            rs.destroy();
            input.destroy();
            output.destroy();
            script.destroy();
        }
        return blurredBitmap;
    }

    /**
     * Scale down bitmap width and height by a factor of .1f
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, int origWidth, int origHeight) {
        // Truncating casts turn any side under 10 pixels into 0, which yields null, e.g. 95x9
        // gives 9x0; a RuntimeException from createScaledBitmap also yields null.
        float ratio = 0.1f;
        int newWidth = (int) (origWidth * ratio);
        int newHeight = (int) (origHeight * ratio);
        Bitmap sourceBitmap = null;
        if (newWidth > 0 && newHeight > 0) {
            try {
                sourceBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
            } catch (RuntimeException e) {} // leave null if scaling fails
        }
        return sourceBitmap;
    }

    /**
     * Returns a rectangle fading from fully transparent to startColor's alpha toward the gravity
     * side, built once per color, step count and gravity and then served from the cache.
     */
    @SuppressWarnings("deprecation")
    public static Drawable getGradientDrawable(final int startColor, int gravity) {
        final int steps = 8;
        int key = HashUtil.hash(startColor, steps, gravity);
        Drawable d = drawableCache.get(key);
        if (d == null) {
            // Use at least 2 steps.
            int pixelsPerStep = Math.max(steps, 2);
            PaintDrawable p = new PaintDrawable();
            p.setShape(new RectShape());
            final int[] colors = new int[pixelsPerStep];
            int r = Color.red(startColor);
            int g = Color.green(startColor);
            int b = Color.blue(startColor);
            int a = Color.alpha(startColor);
            for (int i = 0; i < pixelsPerStep; i++) {
                // Alpha follows a cubic curve over 8 evenly spaced stops: stop i gets a * (i/7)^3,
                // so with a = 255 stop 0 is 0, stop 4 is 47 and stop 7 is 255, putting most of the
                // fade near the opaque end.
                float alphaScale = StringUtil.clamp(0, 1, (float) Math.pow(1f * i / (pixelsPerStep - 1), 3));
                colors[i] = Color.argb((int) (a * alphaScale), r, g, b);
            }
            float startX = 0f;
            float startY = 0f;
            float endX = 0f;
            float endY = 0f;
            // The first color is transparent at the start point and the last is opaque at the end
            // point, so START puts the opaque edge at x = 0 and END at the right; TOP and BOTTOM
            // work the same vertically. LEFT and RIGHT lack the relative bit, match neither case
            // here and leave x at 0.
            switch (gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) {
                case Gravity.START:  startX = 1f; endX = 0f; break;
                case Gravity.END: startX = 0f; endX = 1f; break;
            }
            switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.TOP : startY = 1f; endY = 0f; break;
                case Gravity.BOTTOM: startY = 0f; endY = 1f; break;
            }
            final float finalStartX = startX;
            final float finalStartY = startY;
            final float finalEndX = endX;
            final float finalEndY = endY;
            // The gradient is rebuilt from the current width and height whenever the drawable is
            // resized, so one cached drawable fits any bounds; the final copies exist because the
            // anonymous class captures them.
            p.setShaderFactory(new ShapeDrawable.ShaderFactory() {
                @Override
                public Shader resize(int width, int height) {
                    LinearGradient lg = new LinearGradient(width * finalStartX, height * finalStartY, width * finalEndX, height * finalEndY,
                            colors, null, Shader.TileMode.CLAMP);
                    return lg;
                }
            });
            drawableCache.put(key, p);
            return p;
        } else {
            return d;
        }
    }

    /**
     * Requires a non-null section and a reason with at least one section link, since the first
     * link is read without checks. Null when the item has no reason or that link is the current
     * section. Otherwise the reason text, or the link's referringText when the text is null, is
     * linked to that one section.
     */
    public static CharSequence getReasonText(FeedItem item, Section section, String navFrom, boolean inverseColors) {
        CharSequence reasonText = null;
        if (item.hasReason()) {
            String text = item.getReason().getText();
            FeedSectionLink link = (FeedSectionLink) item.getReason().getSectionLinks().get(0);
            if (!section.matchesLink(link)) {
                reasonText = FeedTextHelper.buildLinkedTextForBackground(text == null ? link.referringText : text, Collections.singletonList(link),
                        section, item.getFlintAd(), navFrom, inverseColors, null);
            }
        }
        return reasonText;
    }

    public static CharSequence getMagazineText(FeedItem item, Section section, String navFrom, int maxWidth, boolean inverseColors, boolean forceShow) {
        CharSequence magazineText = null;
        // Only items from the "flipboard" service get magazine text, and a non-null section is
        // needed because matchesLink runs first. forceShow shows the link even inside that
        // magazine's own section and builds width-limited linked text; otherwise background-styled
        // linked text honoring inverseColors is built.
        if (item.getService() != null && item.getService().equals("flipboard")) {
            FeedSectionLink magazineSectionLink = item.getMagazineSectionLink();
            if (magazineSectionLink != null && (!section.matchesLink(magazineSectionLink) || forceShow)) {
                String title = magazineSectionLink.title;
                if (forceShow) {
                    magazineText = FeedTextHelper.linkifyTextWithWidth(title, Collections.singletonList(magazineSectionLink), section,
                            item.getFlintAd(), navFrom, maxWidth, null);
                } else {
                    magazineText = FeedTextHelper.buildLinkedTextForBackground(title, Collections.singletonList(magazineSectionLink), section,
                            item.getFlintAd(), navFrom, inverseColors, null);
                }
            }
        }
        return magazineText;
    }

    /**
     * @return a Drawable with the given color; used for pressed/selected.
     * for api>=21, uses a ripple effect; otherwise, only uses the color.
     */
    public static Drawable createPressableBackground(int color) {
        // On API 21 and later a RippleDrawable with no content and no mask is returned; earlier
        // versions get a state list showing the color while pressed or focused, fading in and out
        // over 200 ms.
        if (Build.VERSION.SDK_INT >= 21) {
            return new RippleDrawable(ColorStateList.valueOf(color), null, null);
        } else {
            Drawable pressed = new ColorDrawable(color);
            StateListDrawable states = new StateListDrawable();
            states.setEnterFadeDuration(200);
            states.setExitFadeDuration(200);
            states.addState(new int[] {android.R.attr.state_pressed}, pressed);
            states.addState(new int[] {android.R.attr.state_focused}, pressed);
            // StateListDrawable uses the first matching state, so this empty catch-all must come
            // last or it would hide the pressed and focused entries.
            states.addState(new int[] {}, null);
            return states;
        }
    }

    /**
     * @return url of the image, or the service's 64px opaque icon url when there is no image.
     */
    public static String getIconUrl(Image image, String service) {
        String iconUrl = null;
        if (image != null) {
            iconUrl = image.getImage();
        }
        // The config icon is used only for services other than "flipboard", so a "flipboard" item
        // without an image returns null.
        if (iconUrl == null && service != null && !service.equals("flipboard")) {
            iconUrl = FlipboardManager.getInstance().getConfigService(service).icon64OpaqueURL;
        }
        return iconUrl;
    }

    /**
     * @return non-image drawable to show as the avatar while an image is loading,
     * or to use as the avatar when no image is available.
     */
    public static Drawable getAvatarDrawable(Context context, String name, int size) {
        Drawable placeholder;
        // Null or empty names get the default avatar resource; otherwise a round shape with the
        // uppercased first character is drawn, e.g. "ada" shows "A", and a corner radius of size /
        // 2 makes it a circle.
        if (TextUtils.isEmpty(name)) {
            placeholder = ContextCompat.getDrawable(context, flipboard.app.R.drawable.avatar_default);
        } else {
            com.amulyakhare.textdrawable.TextDrawable.IShapeBuilder builder = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig()
                    .width(size).height(size)
                    .useFont(FlipboardManager.getInstance().getMediumTypeface())
                    .endConfig();
            String firstCharacter = String.valueOf(Character.toUpperCase(name.charAt(0)));

            // The index is the name's hash modulo the number of colors, so equal names map to the
            // same color.
            int index = Math.abs(name.hashCode()) % AVATAR_COLORS.length;
            placeholder = builder.buildRoundRect(
                    firstCharacter,
                    AVATAR_COLORS[index],
                    size / 2);
        }
        return placeholder;
    }

    /**
     * Displays an avatar in the given view.
     */
    public static void showAvatar(Context context, String name, String URL, FLMediaView view, int size, int viewSize) {
        // Passes -1 as the image size to showAvatarWithSize.
        showAvatarWithSize(context, name, URL, view, size, viewSize, -1);
    }

    public static void showAvatarWithSize(Context context, String name, String URL, FLMediaView view, int size, int viewSize, int imageSize) {
        // The placeholder is built in both cases: set directly when there is no URL, otherwise
        // given to the image loader as its placeholder.
        Drawable placeholder = getAvatarDrawable(context, name, size);
        if (TextUtils.isEmpty(URL)) {
            view.setDrawable(placeholder);
        } else {
            ImageLoader.newRequest(context).load(URL)
                    .withPlaceholderDrawable(placeholder).resize(viewSize, imageSize).into(view);
        }
    }

    /**
     * Returns "flipped by" text linking to the item's author and magazine sections.
     * The source domain stands in for the author when there is no author title.
     */
    public static CharSequence getFlippedByText(Context context, FeedItem item) {
        if (item == null) {
            return null;
        }

        CharSequence flippedByText = null;
        FeedSectionLink feedSectionLinkUser = item.getAuthorSectionLink();
        FeedSectionLink feedSectionLinkMag = item.getMagazineSectionLink();

        // Links are collected author first, then magazine, and the same list goes to
        // buildLinkedText in every case, with "social_card" as the navigation source.
        List<FeedSectionLink> sectionLinks = new ArrayList<>();
        if (feedSectionLinkUser != null) {
            sectionLinks.add(feedSectionLinkUser);
        }
        if (feedSectionLinkMag != null) {
            sectionLinks.add(feedSectionLinkMag);
        }

        String user = feedSectionLinkUser == null ? null : feedSectionLinkUser.title;
        String mag = feedSectionLinkMag == null ? null : feedSectionLinkMag.title;
        // Four cases by which titles are present; a missing author title is replaced by
        // item.getSourceDomain(), and with neither title the domain is the whole text.
        // String.format here uses the default locale.
        if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(mag)) {
            // Show "flipped by X in Y"
            String flippedAndMagazineFormat = context.getResources().getString(R.string.flipped_by_user_in_magazine_format);
            String displayName = String.format(flippedAndMagazineFormat, user, mag);
            flippedByText = FeedTextHelper.buildLinkedText(displayName, sectionLinks, null, null, "social_card");
        } else if (!TextUtils.isEmpty(user) && TextUtils.isEmpty(mag)) {
            // Show "flipped by X"
            flippedByText = FeedTextHelper.buildLinkedText(user, sectionLinks, null, null, "social_card");
        } else if (TextUtils.isEmpty(user) && !TextUtils.isEmpty(mag)) {
            // Use the source domain in place of the user
            String flippedAndMagazineFormat = context.getResources().getString(R.string.flipped_by_user_in_magazine_format);
            String displayName = String.format(flippedAndMagazineFormat, item.getSourceDomain(), mag);
            flippedByText = FeedTextHelper.buildLinkedText(displayName, sectionLinks, null, null, "social_card");
        } else {
            flippedByText = FeedTextHelper.buildLinkedText(item.getSourceDomain(), sectionLinks, null, null, "social_card");
        }

        return flippedByText;
    }

    /**
     * Returns a plural label string.
     *
     * @param count         either 1 for singular or any other positive number for plural
     * @param singularResId singular label string resId
     * @param pluralResId   plural label string resId
     * @return parameterized string
     */
    public static String getPluralLabel(Resources resources, int count, int singularResId, int pluralResId) {
        // Counts of zero or below return null; exactly 1 uses the singular string and anything
        // larger the plural, with the count as the format argument.
        String text = null;
        if (count > 0) {
            text = StringFormatter.format(count == 1 ? resources.getString(singularResId) :
                    resources.getString(pluralResId), count);
        }
        return text;
    }

    public static CharSequence getHashtagText(CharSequence hashtag) {
        // Both the light typeface and the halved alpha apply only to index 0, the "#", so an
        // opaque color with alpha 255 becomes 127 there while the hashtag text after it is
        // untouched by this span.
        SpannableStringBuilder builder = new SpannableStringBuilder("#" + hashtag);
        builder.setSpan(new FeedTextHelper.TypefaceSpan(FlipboardManager.getInstance().getLightTypeface()) {
            @Override
            public void applyTypeface(TextPaint paint, Typeface typeface) {
                super.applyTypeface(paint, typeface);
                int color = paint.getColor();
                // Make the # symbol less opaque
                paint.setColor(Color.argb(Color.alpha(color) / 2, Color.red(color), Color.green(color), Color.blue(color)));
            }
        }, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return builder;
    }

    public static String getFollowerText(Context context, Metric metric) {
        String followers;
        // Only a raw value of exactly 1 uses the singular string, which takes no number; every
        // other value, including 0, fills the plural format with metric.getValue().
        if (metric.getRaw() == 1) {
            followers = context.getString(R.string.follower_header_view_placeholder_singular);
        } else {
            String followersFormat = context.getString(R.string.follower_header_view_placeholder_format);
            followers = StringFormatter.format(followersFormat, metric.getValue());
        }
        return followers;
    }

    /**
     * Three bands by absolute value: below 1000 the plain number ("999"), below 100000 locale
     * grouping ("12,345" in an English locale), and from 100000 a value scaled by a power of 1000
     * with at most one fraction digit plus a suffix. Negative counts keep their sign.
     */
    public static String formatCount(long count) {
        double absoluteCount = Math.abs(count);
        String formattedCount;
        if (absoluteCount < 1000) {
            formattedCount = Long.toString(count);
        } else if (absoluteCount < 100000) {
            formattedCount = String.format(Locale.getDefault(), "%,d", count);
        } else {
            NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
            format.setRoundingMode(RoundingMode.HALF_EVEN);
            format.setMinimumFractionDigits(0);
            format.setMaximumFractionDigits(1);

            int maxSup = COUNT_SUFFIXES.length;
            // sup counts whole powers of 1000: 1234567 gives a log1000 of about 2.03, so sup 2,
            // 1.234567 rounds half-even to "1.2" and the result is "1.2M", while 100000 gives sup
            // 1 and "100k". This band starts at 100000, so sup is at least 1, and the cap keeps
            // COUNT_SUFFIXES[sup - 1] in range.
            int sup = (int) (Math.log(absoluteCount) / Math.log(1000));
            sup = Math.min(maxSup, sup);

            formattedCount = StringFormatter.format("%s%s", format.format(count / Math.pow(1000, sup)), COUNT_SUFFIXES[sup - 1]);
        }

        return formattedCount;
    }

}
