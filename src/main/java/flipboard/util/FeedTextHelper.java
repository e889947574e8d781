/*
 * Builds styled text for feed items: author and attribution strings in which section links become
 * clickable colored spans and bare web URLs become colored URL spans, both in a chosen typeface.
 * The public build methods funnel into linkifySpannable, which marks the SpannableString it is
 * given, and linkifyTextWithWidth also ellipsizes to a pixel width. Other helpers estimate or
 * shrink text to fit a view, make a TextView's links clickable, and append styled runs to a
 * SpannableStringBuilder. The nested spans carry a link color that can change later, and a
 * typeface span that fakes any bold or italic the typeface lacks.
 */
package flipboard.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import flipboard.model.Ad;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.perf.AdUtil;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

public final class FeedTextHelper {

    /**
     * Build a CharSequence for the author, with a span clicking through to the author's section when that section isn't the current one
     * @param item the item from which to get the author name and section link
     * @param section the section currently shown
     * @return linked author text (or just the author text if there is no link or it points to the current section)
     */
    public static CharSequence buildAuthorText(FeedItem item, Section section, String navFrom) {
        CharSequence result;

        // The author is not linked when the link's remote id contains the current section's remote
        // id as a substring. section must be non-null whenever the item has an author link.
        FeedSectionLink link = item.getAuthorSectionLink();

        if (link != null && !link.remoteid.contains(section.tocSection.getRemoteid())) {
            String text = item.getAuthorDisplayName();
            result = buildLinkedText(text, Collections.singletonList(link), section, null, navFrom);
        } else {
            result = item.getAuthorDisplayName();
        }

        return result;
    }

    public static CharSequence buildLinkedText(String text, List<FeedSectionLink> links, Section section, Ad ad, String navFrom) {
        // The default link color is gray40; linkifySpannable falls back to the manager's default
        // typeface when none is given.
        return buildLinkedTextWithColor(text, links, section, ad, navFrom, ContextCompat.getColor(FlipboardManager.getInstance().appContext, R.color.gray40), null);
    }

    public static CharSequence buildLinkedTextForBackground(String text, List<FeedSectionLink> links, Section section, Ad ad, String navFrom, boolean light, Typeface medium) {
        // light selects white text, otherwise gray40.
        int fontColor = light ? R.color.white : R.color.gray40;
        int color = ContextCompat.getColor(FlipboardManager.getInstance().appContext, fontColor);
        return buildLinkedTextWithColor(text, links, section, ad, navFrom, color, medium);
    }

    /** Linked text cut with an ellipsis to fit maxWidth pixels at the attribution text size. */
    public static CharSequence linkifyTextWithWidth(String text, List<FeedSectionLink> links, Section section, Ad ad, String navFrom, int maxWidth, Typeface medium) {
        // A fresh paint sized to the attribution dimension measures the text. Text wider than
        // maxWidth is cut at the end with an ellipsis.
        TextPaint paint = new TextPaint();
        paint.setTextSize(FlipboardManager.getInstance().getResources().getDimension(R.dimen.attribution_status_body));
        return TextUtils.ellipsize(buildLinkedTextWithColor(text, links, section, ad, navFrom, ContextCompat.getColor(FlipboardManager.getInstance().appContext, R.color.gray40), medium), paint, maxWidth, TextUtils.TruncateAt.END);
    }

    public static CharSequence buildLinkedTextWithColor(String text, List<FeedSectionLink> links, Section section, Ad ad, String navFrom, int color, Typeface medium) {
        CharSequence result;

        // Null text yields an empty string, never null.
        if (text == null) {
            result = "";
        } else {
            result = linkifySpannable(new SpannableString(text), links, section, ad, navFrom, color, true, medium);
        }

        return result;
    }

    /**
     * Marks spans directly on the given SpannableString and returns that same object, or an empty
     * string for null input. When linkifyUrls is true, URLs are found with the platform WEB_URL
     * pattern. Each section link is then placed on the first occurrence of its referring text,
     * falling back to its title. Overlapping spans are all kept, and every span uses flag 0.
     */
    public static CharSequence linkifySpannable(SpannableString spannable, List<FeedSectionLink> links, final Section section, final Ad ad, final String navFrom, int color, boolean linkifyUrls, Typeface typeface) {
        CharSequence result = spannable;

        if (spannable == null) {
            result = "";
        } else {
            final FlipboardManager manager = FlipboardManager.getInstance();
            String text = spannable.toString();

            if (typeface == null) {
                typeface = manager.getDefaultTypeface();
            }

            if (linkifyUrls) {
                Matcher matcher = Patterns.WEB_URL.matcher(text);
                while (matcher.find()) {
                    String url = matcher.group();
                    // The override only sets the color, so the link is drawn without URLSpan's
                    // default underline.
                    spannable.setSpan(new ColoredUrlSpan(url, color) {
                        @Override
                        public final void updateDrawState(TextPaint paint) {
                            paint.setColor(this.color);
                        }
                    }, matcher.start(), matcher.end(), 0);
                    spannable.setSpan(new TypefaceSpan(typeface), matcher.start(), matcher.end(), 0);
                }
            }

            if (links != null) {
                for (final FeedSectionLink link : links) {
                    // A link with neither referring text nor title has nothing to anchor to and is
                    // skipped.
                    if (link.referringText == null && link.title == null) {
                        continue;
                    }

                    int length;
                    int start;

                    // prefer the referring text, fall back to the title
                    if (link.referringText != null) {
                        // Only the first occurrence is linked. For example, referring text "News"
                        // in "News and News" spans indices 0 to 4.
                        start = text.indexOf(link.referringText);
                        length = link.referringText.length();
                    } else if (link.title != null) {
                        start = text.indexOf(link.title);
                        length = link.title.length();
                    } else {
                        length = 0;
                        start = 0;
                    }

                    // indexOf returns -1 when the text is absent, and then no span is added for
                    // that link.
                    if (start >= 0) {
                        // A per-link color of 0 counts as unset and uses the caller's color.
                        spannable.setSpan(new ColorClickableSpan(link.linkColor != 0 ? link.linkColor : color) {
                            @Override
                            public final void onClick(View view) {
                                // Clicks do nothing while the manager reports link clicks blocked.
                                if (!manager.isLinkClickBlocked()) {
                                    Section linkSection = FlipboardManager.getInstance().getUser().getSectionForLink(link);

                                    // For ad text, the opened section carries the ad id in count
                                    // and the ad's section key. With a current section, its remote
                                    // id is written into name. These fields are set on the section
                                    // the user's lookup returns, which must be non-null.
                                    if (ad != null) {
                                        linkSection.count = ad.ad_id;
                                        linkSection.sectionKey = AdUtil.getSectionKey(ad);
                                    }

                                    if (section != null) {
                                        linkSection.name = section.tocSection.getRemoteid();
                                    }

                                    FlipboardIntents.openSection(view.getContext(), linkSection, navFrom);
                                }
                            }

                            @Override
                            public final void updateDrawState(TextPaint paint) {
                                // Draws in the span's current linkColor, which setLinkColor can
                                // change after creation, and with no underline.
                                paint.setColor(linkColor);
                            }
                        }, start, start + length, 0);
                        spannable.setSpan(new TypefaceSpan(typeface), start, start + length, 0);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Cuts multi-line SpannedString text to its first visible line. It must run after layout,
     * since it reads the line count and the layout. Three characters before the visible end are
     * dropped to make room for the ellipsis. For example, a first line ending at offset 40 keeps
     * the first 37 characters plus the ellipsis. Other CharSequence types and single-line text are
     * left unchanged.
     */
    public static void truncateToFirstLine(final TextView textView) {
        CharSequence text = textView.getText();

        if (text instanceof SpannedString) {
            SpannedString spannedString = (SpannedString) text;

            if (textView.getLineCount() > 1) {
                Layout layout = textView.getLayout();
                CharSequence truncated =
                        spannedString.subSequence(0, layout.getLineVisibleEnd(0) - 3)
                                + "\u2026";

                textView.setText(truncated);
            }
        }
    }

    public static boolean canFitText(int textViewWidth, int textViewHeight, int numChars, int maxLines, int textSize, float padding) {
        boolean result;

        // Rough estimate: characters per line is width times 1.8 divided by text size, rounded
        // down. Width 300 and size 18 give 30 per line, so 70 characters need ceil(70/30) = 3
        // lines. textSize must be non-zero.
        int numCharsPerLine = (int) ((textViewWidth * 1.8) / textSize);

        int numLines = (int) Math.ceil((float) numChars / (float) numCharsPerLine);

        if (numLines <= maxLines) {
            // check vertical space
            float heightNeeded = numLines * (textSize + padding);

            // Each line needs textSize plus padding. With 3 lines, size 18 and padding 4 that is
            // 66, which must not exceed the view height.
            result = heightNeeded <= textViewHeight;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Shrinks the text size of a TextView until the given text fits the requested width
     * @param textView the TextView whose text size is changed
     * @param inputText text to determine size for
     * @param width desired width
     * @param minTextSize minimum size to shrink to
     * @param shrinkStep amount to decrement size by for each step
     */
    public static void shrinkTextToWidth(TextView textView, String inputText, int width, int minTextSize, float shrinkStep) {
        // Shrinks by shrinkStep pixels per round until the text measures within width or the size
        // reaches minTextSize, which is never undershot. The view's own paint is measured, and
        // setTextSize updates that paint, so each round re-measures at the new size. For example,
        // size 40, step 4 and min 30 try 36, 32, then 30, and stop there even if the text is still
        // too wide. shrinkStep must be positive for the loop to progress.
        Paint paint = textView.getPaint();

        while (paint.measureText(inputText) > width) {
            float textSize = textView.getTextSize();
            textSize = Math.max(minTextSize, textSize - shrinkStep);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            if (textSize <= minTextSize) {
                break;
            }
        }
    }

    public static void enableLinkClicks(TextView textView) {
        MovementMethod method = textView.getMovementMethod();

        // Installs LinkMovementMethod only when the view allows link clicks and does not already
        // use one. Any other existing movement method is replaced.
        if ((method == null || !(method instanceof LinkMovementMethod)) && textView.getLinksClickable()) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public static SpannableStringBuilder appendClickableSpan(SpannableStringBuilder ssb, String text, ClickableSpan clickableSpan) {
        int pos = ssb.length();
        ssb.append(text);
        // The span covers exactly the appended text. INCLUSIVE_EXCLUSIVE means text inserted at
        // its start joins the span, while text appended after it does not.
        ssb.setSpan(clickableSpan, pos, pos + text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    public static SpannableStringBuilder appendTypefaceSpan(SpannableStringBuilder ssb, String text, Typeface typeface) {
        int pos = ssb.length();
        ssb.append(text);
        ssb.setSpan(new TypefaceSpan(typeface), pos, pos + text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    public static SpannableStringBuilder appendColoredText(SpannableStringBuilder ssb, String text, int color) {
        int pos = ssb.length();
        ssb.append(text);
        ssb.setSpan(new ForegroundColorSpan(color), pos, pos + text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * Applies the supplied typeface style to part of the spannable
     * @param sb the text to which to apply the typeface style
     * @param substring the substring within that text for which to apply the text style
     * @param paintTypeface the typeface style to apply
     * @return the modified text
     */
    public static SpannableStringBuilder applyTypefaceStyleToMatch(SpannableStringBuilder sb, String substring, Typeface paintTypeface) {
        String content = sb.toString();
        // Only the first occurrence is styled, and with no match sb comes back unchanged. A
        // StyleSpan applies only the typeface's bold and italic bits, not the typeface itself.
        int startPost = content.indexOf(substring);
        if (startPost != -1) {
            Object styleSpan = new StyleSpan(paintTypeface.getStyle());
            sb.setSpan(styleSpan, startPost, startPost + substring.length(), 0);
        }
        return sb;
    }

    /**
     * URL span whose drawing color can be swapped through LinkColorHolder. The anonymous subclass
     * in linkifySpannable reads the color field.
     */
    public static class ColoredUrlSpan extends URLSpan implements LinkColorHolder {

        int color;

        public ColoredUrlSpan(String link, int color) {
            super(link);
            this.color = color;
        }

        @Override
        public String getURL() {
            String url = super.getURL();
            Uri uri = Uri.parse(url);

            if (TextUtils.isEmpty(uri.getScheme())) {
                url = "https://" + url;
            }

            return url;
        }
        @Override
        public final void setLinkColor(int color) {
            this.color = color;
        }
    }

    /**
     * Abstract because onClick is left to the caller. It holds the color used when drawing.
     */
    public static abstract class ColorClickableSpan extends ClickableSpan implements LinkColorHolder {

        int linkColor;

        public ColorClickableSpan(int color) {
            this.linkColor = color;
        }

        @Override
        public final void setLinkColor(int color) {
            this.linkColor = color;
        }

        public final int getLinkColor() {
            return linkColor;
        }
    }

    /**
     * Applies the typeface when measuring and when drawing, so measured width and drawn glyphs
     * agree.
     */
    public static class TypefaceSpan extends MetricAffectingSpan {
        /** An <code>Typeface</code> object used to modify the
         * text paint's Typeface object.
         */
        private final Typeface typeface;

        /**
         * Constructor for {@link TypefaceSpan}
         * @param typeface to apply to the paint
         */
        public TypefaceSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateMeasureState(TextPaint textPaint) {
            applyTypeface(textPaint, typeface);
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            applyTypeface(textPaint, typeface);
        }

        public void applyTypeface(TextPaint paint, Typeface tf) {
            Typeface oldTK = paint.getTypeface();
            int oldStyle = oldTK == null ? 0 : oldTK.getStyle();
            // need holds the style bits that the paint's current typeface has but tf lacks, and
            // those bits are faked. Current bold-italic (3) with a normal tf (0) gives need 3, so
            // fake bold and skew are both set. Current bold with a bold tf gives 0, so nothing is
            // faked. A null current typeface counts as normal; tf must be non-null.
            int need = oldStyle & ~tf.getStyle();
            if ((need & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }
            if ((need & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(0.25f);
            }
            paint.setTypeface(tf);
        }
    }

    /**
     * Lets a span's link color be changed after it is created.
     */
    public interface LinkColorHolder {
        public void setLinkColor(int color);

    }
}
