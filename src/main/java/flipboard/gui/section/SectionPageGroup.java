/*
 * Builds one page of a section and scores how well its items fit the page's template. The main
 * constructor fills the template's areas one at a time, in a greedy way. For each area it takes
 * the best unchosen candidate as rated by scoreItem. It can first pack enough status items into
 * one synthetic list item for the first area, and it lets a pagebox take any area where its size
 * score beats the best item. scoreItem turns an area into scaled pixel and dp sizes, then branches
 * on the item's kind, using measureText for text estimates and scoreForSize for dp ranges; the
 * summed area scores land in the score field. Parcelling writes the template name, item ids,
 * section id, pagebox JSON, franchise metadata and page type into a Bundle, and the Parcel
 * constructor rebuilds items by looking those ids up again.
 */
package flipboard.gui.section;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.Pair;
import android.util.DisplayMetrics;

import flipboard.base.JsonParser;
import flipboard.gui.section.item.PostItemView;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.MediaFile;
import flipboard.model.SectionPageTemplate;
import flipboard.model.SectionPageTemplate.Area;
import flipboard.model.SidebarGroup;
import flipboard.app.R;
import flipboard.service.AdManager;
import flipboard.service.ConfigAccessor;
import flipboard.service.FlipboardManager;
import flipboard.service.ItemPreloader;
import flipboard.service.Section;
import flipboard.toolbox.StringUtil;
import flipboard.util.CrashReports;
import flipboard.video.VastKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A group of feed items that Flipboard presents on one page of a section.
 */
public final class SectionPageGroup implements Parcelable {
    /**
     * Rebuilds groups through the Parcel constructor, which needs the template, the section and
     * the items to be found again by name or id.
     */
    public static final Creator<SectionPageGroup> CREATOR = new Creator() {
        @Override
        public SectionPageGroup createFromParcel(Parcel in) {
            return new SectionPageGroup(in);
        }

        @Override
        public SectionPageGroup[] newArray(int size) {
            return new SectionPageGroup[size];
        }
    };
    /**
     * Layout whose areas the main constructor fills with items, one area at a time.
     */
    public final SectionPageTemplate template;
    /**
     * In the main constructor this list follows area order, and a synthetic "list" item comes
     * first when a tweet list took the first area. The ad and single-item constructors store
     * immutable singleton lists, and the type-only constructor stores an immutable empty list, so
     * adding to those throws.
     */
    public final List<FeedItem> items;
    public final Section section;
    public final AdManager.AdHolder adInfo;
    public final PageType pageType;
    public final SidebarGroup pagebox;
    transient boolean dirty;
    /**
     * Sum of the chosen area scores in the main constructor, or -100000 when an area could not be
     * filled. The list constructors give 10 per item instead.
     */
    public int score;
    /**
     * When set, it is written into the parcel under "franchiseMeta" and rebuilt only if its
     * section and item can be found again.
     */
    public ItemState franchise;
    public boolean hidden;
    /** Whether the page has been seen since the section was entered. */
    public boolean viewed;
    /** Whether the page of the group shows no section header. */
    public boolean headerHidden;
    int index;
    /**
     * True once a pagebox item is on the page. The main constructor checks it so that a pagebox
     * takes at most one area; it is not restored when unparcelling.
     */
    private boolean pageboxAdded;

    /** The item of the page's franchise group, or null for a page outside a franchise. */
    public FeedItem getGroupItem() {
        return franchise != null ? franchise.item : null;
    }

    /**
     * Ad page holding just the given item, with no pagebox; the score stays 0.
     */
    public SectionPageGroup(Section inSection, SectionPageTemplate template, FeedItem item, AdManager.AdHolder adInfo) {
        this.section = inSection;
        this.template = template;
        this.adInfo = adInfo;
        items = Collections.singletonList(item);
        pagebox = null;
        pageType = PageType.AD;
    }

    /**
     * Empty page of the given type with the default template and no section, so toString and
     * writeToParcel work while section-based lookups have nothing to find.
     */
    SectionPageGroup(PageType pageType) {
        this.pageType = pageType;
        template = SectionGroupBuilder.getDefaultTemplate();
        section = null;
        pagebox = null;
        items = Collections.emptyList();
        adInfo = null;
    }

    /**
     * Page made only of the pagebox: a synthetic "pagebox" item whose id and group id are the
     * pagebox's groupId. getPageboxHints() must be non-null here because its type is read
     * directly.
     */
    SectionPageGroup(Section section, SidebarGroup pagebox) {
        this.template = SectionGroupBuilder.getDefaultTemplate();
        this.section = section;
        this.pagebox = pagebox;
        this.pageboxAdded = true;
        this.pageType = PageType.REGULAR;
        FeedItem item = new FeedItem();
        item.setType("pagebox");
        item.setId(pagebox.groupId);
        item.setGroupId(pagebox.groupId);
        item.setSidebarType(pagebox.getPageboxHints().type);
        this.items = new ArrayList(StringUtil.asList(new FeedItem[]{item}));
        adInfo = null;
    }

    /**
     * Single-item page; when the item has child items, the score is 10 per child, for example 3
     * children give 30.
     */
    SectionPageGroup(Section section, SectionPageTemplate template, FeedItem item, PageType pageType) {
        this.template = template;
        this.items = Collections.singletonList(item);
        if (item.getItems() != null) {
            this.score = item.getItems().size() * 10;
        }
        this.section = section;
        this.pagebox = null;
        this.pageType = pageType;
        this.franchise = null;
        this.adInfo = null;
    }

    /**
     * Stores the caller's list itself, not a copy, and adds 10 per item to the score, for example
     * 4 items give 40.
     */
    public SectionPageGroup(Section section, SectionPageTemplate template, List<FeedItem> items, PageType pageType) {
        this.template = template;
        this.items = items;
        this.score += this.items.size() * 10;
        this.section = section;
        this.pagebox = null;
        this.pageType = pageType;
        this.franchise = null;
        this.adInfo = null;
    }

    /**
     * Main builder: the items parameter is the ordered candidate pool and this.items receives the
     * result, one item per filled area. pageWidth and pageHeight are in pixels. When
     * saveChosenItemPositions is true, area i may only take candidate i; otherwise every candidate
     * in the window competes for each area.
     */
    public SectionPageGroup(Section section, SectionPageTemplate template, List<FeedItem> items, SidebarGroup pagebox, boolean portrait, final int pageWidth, final int pageHeight, boolean saveChosenItemPositions) {
        this.template = template;
        this.section = section;
        this.adInfo = null;
        // A pagebox whose hint type is not in PAGEBOX_TYPES is dropped. One with null hints is
        // kept.
        if (pagebox != null && pagebox.getPageboxHints() != null && !ItemPreloader.PAGEBOX_TYPES.contains(pagebox.getPageboxHints().type)) {
            pagebox = null;
        }
        this.pagebox = pagebox;
        this.pageType = PageType.REGULAR;
        this.franchise = null;
        this.items = new ArrayList(20);
        // this.items is still empty here, so the size only sets a starting capacity.
        Set<String> chosenItemIds = new HashSet(this.items.size());
        List<Area> areas = new ArrayList(template.getAreas(portrait));
        // Number of leading candidates considered, one per area unless a tweet list takes over the
        // first area.
        int adjustedItemCount = areas.size();
        int areaStartIndex = 0;
        if (template.getTweetList()) {
            DisplayMetrics displayMetrics = FlipboardManager.getInstance().getResources().getDisplayMetrics();
            // Six at the default font scale, because density then equals scaledDensity. At font
            // scale 1.5 it becomes (int) 4.0, which is 4, so larger text means fewer tweets in the
            // list.
            int maxTweets = (int) ((6.0f * displayMetrics.density) / displayMetrics.scaledDensity);
            List<FeedItem> tweets = new ArrayList(maxTweets);
            int length = items.size();
            // Looks at most maxTweets × 3 candidates (18 when maxTweets is 6) and stops once
            // maxTweets statuses are collected.
            for (int i = 0; tweets.size() < maxTweets && i < maxTweets * 3 && i < length; i++) {
                FeedItem item = (FeedItem) items.get(i);
                if (item != null && item.isStatus()) {
                    tweets.add(item);
                }
            }
            // The list is built only when a full set of tweets was found. Otherwise the statuses
            // stay in the pool and compete like other items.
            if (tweets.size() >= maxTweets) {
                areaStartIndex = 1;
                for (FeedItem tweet : tweets) {
                    chosenItemIds.add(tweet.getId());
                }
                // Each packed tweet adds 1000, so 6 tweets add 6000 and make tweet-list pages
                // outscore most alternatives.
                this.score += tweets.size() * 1000;
                // The list uses up the first area, but the window widens by the tweet count. For
                // example, 4 areas and 6 tweets give 3 + 6 = 9 candidates, and the tweets
                // themselves are excluded through chosenItemIds.
                adjustedItemCount = (adjustedItemCount - 1) + tweets.size();
                FeedItem listItem = new FeedItem();
                listItem.setType("list");
                listItem.setReferredByItems(tweets);
                this.items.add(listItem);
            }
        }
        // A view over the first adjustedItemCount candidates, or fewer when the pool is shorter.
        List<FeedItem> relevantItems = items.subList(0, Math.min(adjustedItemCount, items.size()));
        for (int areaIndex = areaStartIndex; areaIndex < areas.size(); areaIndex++) {
            Area area = (Area) areas.get(areaIndex);
            int areaScore = Integer.MIN_VALUE;
            FeedItem chosenItem = null;
            int allowedMaxIndex = saveChosenItemPositions ? Math.min(areaIndex + 1, relevantItems.size()) : relevantItems.size();
            int allowedMinIndex = saveChosenItemPositions ? areaIndex : 0;
            // Counts candidates visited in this area's scan, skipped ones included. In numbered
            // sections it lets a candidate whose visit position differs from the area index lose
            // 10000; when all candidates compete, area 2 then favours the candidate visited third,
            // which keeps feed order.
            int loopCount = 0;
            for (int i = allowedMinIndex; i < allowedMaxIndex; i++) {
                FeedItem item = (FeedItem) relevantItems.get(i);
                // Nulls, albums, groups and already chosen ids never take an area.
                if (item != null && !item.isAlbum() && !item.isGroup() && !chosenItemIds.contains(item.getId())) {
                    int scoreItem = 0;
                    // A pinned notification is pushed away from a page that has only one area.
                    if (areas.size() == 1 && item.getPinnedNotification()) {
                        scoreItem = -50000;
                    }
                    // The position penalty applies to numbered sections and to sections whose
                    // content service name equals the string tested here.
                    if (section.getMeta2().getNumbered() || (section.getContentServiceName() != null && section.getContentServiceName().equals("nytimes"))) {
                        if (areaIndex != loopCount) {
                            scoreItem -= 10000;
                        }
                    }
                    // Numbered sections skip layout scoring, so the position penalty alone decides
                    // the order.
                    if (!section.getMeta2().getNumbered()) {
                        scoreItem += scoreItem(pageWidth, pageHeight, area, section, item, portrait, null);
                    }
                    // On phone pages with several areas, images, video, audio and posts whose
                    // chosen layout is full-bleed or image-top are treated as image-heavy.
                    if (areas.size() > 1 && FlipboardManager.getInstance().isPhone()) {
                        // Media items and posts laid out with a large image should not get small areas on phones
                        boolean imageHeavy = false;
                        if (!item.isImage() && !item.isVideo() && !item.isAudio()) {
                            if (item.isPost()) {
                                int width = (int) (((float) pageWidth) * area.getWidth());
                                int height = (int) (((float) pageHeight) * area.getHeight());
                                // A full-width area at the top of a page with three or more areas
                                // asks the layout chooser to avoid inline images.
                                boolean avoidInlineImages = area.getY(portrait) == 0.0f && area.getWidth(portrait) == 1.0f && areas.size() >= 3;
                                boolean fullBleed = (area.getFullBleedPortrait() || item.getWantsFullPage()) && item.canShowFullBleedImage(area.getWidth(), area.getHeight());
                                PostItemView.Layout2 layout = PostItemView.LayoutChooser.chooseLayout(width, height, height, item, fullBleed, avoidInlineImages, false);
                                if (layout == PostItemView.Layout2.FULL_BLEED || layout == PostItemView.Layout2.IMAGE_TOP) {
                                    imageHeavy = true;
                                }
                            }
                        } else {
                            imageHeavy = true;
                        }
                        // Image-heavy items lose 500 on pages with 4 or more areas. Otherwise they
                        // lose 10000 in area 1 when it is shorter than a third of the page, and
                        // 10000 in any later area. On pages with fewer than 4 areas they gain 100
                        // in area 0.
                        if (imageHeavy) {
                            if (areas.size() >= 4) {
                                scoreItem -= 500;
                            } else if (areaIndex == 1 && area.getHeight() < 0.33f) {
                                scoreItem -= 10000;
                            } else if (areaIndex > 1) {
                                scoreItem -= 10000;
                            }
                            if (areas.size() < 4 && areaIndex == 0) {
                                scoreItem += 100;
                            }
                        }
                    }
                    // The first eligible candidate is always taken; later ones must score strictly
                    // higher, so a tie keeps the earlier candidate.
                    if (chosenItem == null || areaScore < scoreItem) {
                        areaScore = scoreItem;
                        chosenItem = item;
                    }
                }
                loopCount++;
            }
            // An unplaced pagebox competes for every area until one accepts it.
            if (pagebox != null && !pageboxAdded) {
                // Base 20000. An area at the left edge is reset to -10000, and reaching the right
                // edge (x + width > 0.95) adds 20000. For example, a full-width area gives -10000
                // + 20000 = 10000, and the right half gives 40000.
                int score = 20000;
                if (area.getX() == 0.0f) {
                    score = -10000;
                }
                if (((double) (area.getX() + area.getWidth())) > 0.95d) {
                    score += 20000;
                }
                Resources resources = FlipboardManager.getInstance().getResources();
                // Area size converted to dp for the pagebox size rules.
                int width = (int) ((((float) pageWidth) * area.getWidth()) / resources.getDisplayMetrics().density);
                int height = (int) ((((float) pageHeight) * area.getHeight()) / resources.getDisplayMetrics().density);
                // A list pagebox wants 300–500 dp of width and 500–900 dp of height. Any other
                // pagebox wants an area of 150000–450000 dp², for example 400 × 600 = 240000,
                // which passes.
                if (pagebox.getPageboxHints() != null && pagebox.getPageboxHints().type.equals("pageboxList")) {
                    if (width < 300) {
                        score -= 30000;
                    }
                    if (width > 500) {
                        score -= 30000;
                    }
                    if (height < 500) {
                        score -= 60000;
                    }
                    if (height > 900) {
                        score -= 10000;
                    }
                } else {
                    int size = height * width;
                    if (size < 150000) {
                        score -= 50000;
                    } else if (size > 450000) {
                        score -= 50000;
                    }
                }
                // The pagebox replaces the best item only with a strictly higher score. Its
                // synthetic item then takes the area and marks pageboxAdded.
                if (score > areaScore) {
                    FeedItem item = new FeedItem();
                    item.setType("pagebox");
                    item.setId(pagebox.groupId);
                    item.setGroupId(pagebox.groupId);
                    item.setSidebarType(pagebox.getPageboxHints() != null ? pagebox.getPageboxHints().type : null);
                    areaScore = score;
                    chosenItem = item;
                    pageboxAdded = true;
                }
            }
            // An area with nothing eligible gives the page -100000 and ends the build. Items keep
            // only the areas filled before it, and later areas stay empty.
            if (chosenItem == null) {
                this.score = -100000;
                return;
            }
            // Each area's score is floored at -100000 before it is added. For example, scores of
            // 300 and -200000 sum to 300 - 100000 = -99700.
            this.score = Math.max(-100000, areaScore) + this.score;
            this.items.add(chosenItem);
            // Recording the id stops the same item, or the pagebox item, from filling a second
            // area.
            chosenItemIds.add(chosenItem.getId());
        }
    }

    /**
     * Rates how well one item fits one area; a higher score is a better fit. The area's size is
     * scaled by prominence and also expressed in dp, a short page is penalised, and the item's
     * type then picks the rules. A native ad may recurse into the item it refers to.
     */
    static int scoreItem(int pageWidth, int pageHeight, Area area, Section section, FeedItem item, boolean portrait, StringBuilder scoreExplanation) {
        // Prominence sets a scale applied to the area's size. A section density override replaces
        // it: high gives 0.3 and low gives 0.6. Above 0.5 the scale is 1.5 − weight (0.6 gives
        // 0.9); otherwise it is 2 − 2 × weight (0.3 gives 1.4). Native ads, video, sections and
        // audio keep a scale of 1.
        float weight = item.getProminence();
        String prominenceOverride = section.getProminenceOverride();
        boolean noProminenceCheck = item.isNativeAd() || item.isVideo() || item.isSection() || item.isAudio();
        float scaleFactor = 1.0f;
        if (!noProminenceCheck) {
            if (prominenceOverride != null) {
                if (prominenceOverride.equals(Section.densityHigh)) {
                    weight = 0.3f;
                } else if (prominenceOverride.equals(Section.densityLow)) {
                    weight = 0.6f;
                }
            }
            if (weight > 0.5f) {
                scaleFactor = 1.5f - weight;
            } else {
                scaleFactor = 2.0f - (2.0f * weight);
            }
        }
        float areaW = area.getWidth(portrait);
        float areaH = area.getHeight(portrait);
        Resources resources = FlipboardManager.getInstance().getResources();
        float density = resources.getDisplayMetrics().density;
        // Pixel sizes are truncated first and then scaled, and the dp sizes come from those scaled
        // pixels.
        int areaWpx = (int) (((float) ((int) (pageWidth * areaW))) * scaleFactor);
        int areaHpx = (int) (scaleFactor * ((float) ((int) (((float) pageHeight) * areaH))));
        int areaWdp = (int) (((float) areaWpx) / density);
        int areaHdp = (int) (((float) areaHpx) / density);
        // An area that rounds to zero dp in either direction scores -50000 straight away, which
        // also keeps the ratio below from dividing by zero.
        if (areaWdp <= 0 || areaHdp <= 0) {
            return -50000;
        }
        int score;
        float areaRatio = ((float) areaWpx) / ((float) areaHpx);
        score = 0;
        int pageHeightDp = (int) (pageHeight / density);
        // Pages under 275 dp tall are penalised. For example, 255 dp gives -1000 - 20 × 10 =
        // -1200.
        if (pageHeightDp < 275) {
            score = -1000 - (275 - pageHeightDp) * 10;
        }
        boolean fullPage = (portrait && area.getFullBleedPortrait()) || (!portrait && area.getFullBleedLandscape());
        DisplayMetrics displayMetrics = FlipboardManager.getInstance().getResources().getDisplayMetrics();
        SizeRange range;
        // A round-up item gets a size score for a 320 × 480 dp minimum, and can still fall into
        // one of the type branches below.
        if (item.isRoundUp()) {
            range = new SizeRange();
            range.minWidth = 320;
            range.minHeight = 480;
            range.maxWidth = Integer.MAX_VALUE;
            range.maxHeight = Integer.MAX_VALUE;
            score += scoreForSize(areaWdp, areaHdp, range, item.getType());
        }
        FeedItem caption = item.getCaptionItem();
        // Uses the item's own prominence, not the overridden weight, and needs non-empty caption
        // text.
        boolean hasCaption = caption != null && !caption.getText().isEmpty() && item.getProminence() >= 0.5f;
        if (item.isStatus()) {
            // Status items prefer wide areas: a ratio above 1.2 adds 200 and a ratio below 0.8
            // subtracts 200.
            if (areaRatio > 1.2f) {
                score += 200;
            }
            if (areaRatio < 0.8f) {
                score -= 200;
            }
            FeedItem original = item.findOriginal();
            String t = original.getPlainText();
            // With no plain text, the first URL of the original item is measured instead.
            if ((t == null || t.length() == 0) && original.getUrls() != null && !original.getUrls().isEmpty()) {
                t = (String) original.getUrls().get(0);
            }
            if (t != null) {
                int shortHeight;
                int shortLines;
                // first is the text's estimated dp² area at text_size_medium and second is its
                // area at section_status_text_large. Both are computed by measureText for this
                // area width.
                Pair<Integer, Integer> textMeasured = measureText(t, areaWdp, R.dimen.section_status_text_large, R.dimen.text_size_medium);
                int largeTextHeight = textMeasured.first;
                int largeLineHeight = textMeasured.second;
                // Height budget in dp: subtract 50, then 15 for a retweet attribution, 60 more,
                // and 90 for a double-chin attribution.
                int largeTextHeight2 = areaHdp - 50;
                if (original.hasRetweetAttribution()) {
                    largeTextHeight2 -= 15;
                }
                largeTextHeight2 -= 60;
                if (item.hasDoubleChinAttribution()) {
                    largeTextHeight2 -= 90;
                }
                if (hasCaption) {
                    Pair<Integer, Integer> shortMeasured = measureText(caption.getText(), areaWdp, R.dimen.section_status_text_small, R.dimen.text_size_medium);
                    shortHeight = shortMeasured.first;
                    shortLines = shortMeasured.second;
                } else {
                    shortHeight = 0;
                    shortLines = 0;
                }
                // Removes two item_space margins converted to dp and keeps at least 1, so the
                // divisions below never divide by zero.
                int statusTextHeight = Math.max((int) ((((float) largeTextHeight2) - (2.0f * (((float) FlipboardManager.getInstance().getResources().getDimensionPixelSize(R.dimen.item_space)) / density)))), 1);
                // Integer ratio of the available area to the large-text and caption needs. At 4 or
                // more the text would look lost, so it subtracts 10 × min(ratio, 100)^1.1; for
                // example, 10 gives -125.
                float largeMaxLines = (float) ((statusTextHeight * areaWdp) / (shortLines + largeLineHeight));
                if (largeMaxLines >= 4.0f) {
                    score = (int) (-10.0d * Math.pow((double) Math.min(largeMaxLines, 100.0f), 1.1d)) + score;
                }
                // Share of the available area that text and caption fill. Above 0.8 it costs -1500
                // × that share, for example 0.9 gives -1350.
                float fractionFilled = ((float) (largeTextHeight + shortHeight)) / ((float) (areaWdp * statusTextHeight));
                if (((double) fractionFilled) > 0.8d) {
                    score += (int) (-1500.0f * fractionFilled);
                }
            } else {
                score -= 10000;
            }
        } else if (item.isImage()) {
            int areaHpx2 = areaHpx;
            // The height left for the image drops by 90 dp for a double-chin attribution and by
            // estimated title and body lines. A line holds width × 1.8 / text size characters, so
            // 1000 px at 40 px holds 45; a 100-character title then needs 3 lines, which costs 120
            // px.
            if (item.hasDoubleChinAttribution()) {
                areaHpx2 = (int) (((float) areaHpx2) - (90.0f * density));
            }
            if (item.getStrippedTitle() != null) {
                int sizeFactor = FlipboardManager.getInstance().isTablet2() ? R.dimen.section_item_text_normal : R.dimen.section_status_text_small;
                int sizePx = FlipboardManager.getInstance().getResources().getDimensionPixelSize(sizeFactor);
                areaHpx2 -= sizePx * ((int) Math.ceil((double) (((float) item.getStrippedTitle().length()) / ((float) ((int) ((((double) areaWpx) * 1.8d) / ((double) sizePx)))))));
            }
            if (item.getPrimaryItem().getPlainText() != null) {
                int sizePx = FlipboardManager.getInstance().getResources().getDimensionPixelSize(R.dimen.attribution_status_body);
                areaHpx2 -= sizePx * ((int) Math.ceil((double) (((float) item.getPrimaryItem().getPlainText().length()) / ((float) ((int) ((((double) areaWpx) * 1.8d) / ((double) sizePx)))))));
            }
            // An image that can go full-bleed in a full-page area gains 250, and 54 dp of height
            // is added back.
            if (fullPage && item.canShowFullBleedImage(areaW, areaH)) {
                score += 250;
                areaHpx2 = (int) (((float) areaHpx2) + (54.0f * density));
            }
            Image img = item.getAvailableImage();
            float imageAreaRatio = ((float) areaWpx) / ((float) areaHpx2);
            float imageWidth = 0.0f;
            if (img != null) {
                imageWidth = (float) img.getOriginal_width();
            }
            float imageHeight = 0.0f;
            if (img != null) {
                imageHeight = (float) img.getOriginal_height();
            }
            // An image with a zero dimension is treated as 480 × 320. With no image at all, the
            // score becomes -2 times the larger area side.
            if (img != null && (img.getOriginal_width() == 0 || img.getOriginal_height() == 0)) {
                imageWidth = 480.0f;
                imageHeight = 320.0f;
            }
            int imageScore;
            if (imageWidth <= 0.0f || imageHeight <= 0.0f) {
                imageScore = (-2) * Math.max(areaWpx, areaHpx2);
            } else {
                // Positive when the image is wider, in ratio, than the space left for it.
                float ratioDiff = (imageWidth / imageHeight) - imageAreaRatio;
                int ratioScore = 0;
                // Example: an image ratio of 1.5 in a 1.0 area gives a diff of 0.5, so -50 / 0.5 +
                // 100 / 0.5 = 100. A diff of -0.5 gives -600 / 0.5 = -1200. A near-exact match,
                // such as a diff of 0, gives 100 / 0.07, which is 1428.
                if (((double) ratioDiff) > 0.2d) {
                    ratioScore = (int) (-50.0d / Math.max(0.07d, (double) (1.0f - ratioDiff)));
                }
                if (((double) ratioDiff) < -0.07d) {
                    ratioScore += (int) (-600.0d / Math.max(0.01d, (double) (ratioDiff + 1.0f)));
                } else {
                    ratioScore += (int) (100.0d / Math.max(0.07d, (double) ratioDiff));
                }
                float widthScale = ((float) areaWpx) / imageWidth;
                float heightScale = ((float) areaHpx2) / imageHeight;
                // Upscaling beyond 3× costs 100 per unit along the larger scale. For example, a
                // 200 px wide image in a 900 px area scales 4.5×, which costs -450 on top of the
                // ratio score.
                if (widthScale > 3.0f && widthScale > heightScale) {
                    imageScore = (int) (-100.0f * widthScale + ratioScore);
                } else if (heightScale > 3.0f) {
                    imageScore = (int) (heightScale * -100.0f + ratioScore);
                } else {
                    imageScore = ratioScore;
                }
            }
            score = imageScore + score;
        } else if (item.isPost()) {
            Image image = item.getAvailableImage();
            // Posts start at +150 and gain 100 more when they can go full-bleed in a full-page
            // area.
            score += 150;
            if (fullPage && item.canShowFullBleedImage(areaW, areaH)) {
                score += 100;
            }
            int largeTitleArea;
            int smallTitleArea;
            if (item.getStrippedTitle() != null) {
                int largeTitleHeightDp = (int) (((float) FlipboardManager.getInstance().getResources().getDimensionPixelSize(R.dimen.section_post_title_large)) / density);
                int sizeFactor;
                if (FlipboardManager.getInstance().isTablet2()) {
                    sizeFactor = R.dimen.section_post_title_small_tablet;
                } else {
                    sizeFactor = R.dimen.section_post_title_tiny;
                }
                int smallTitleHeightDp = (int) (((float) FlipboardManager.getInstance().getResources().getDimensionPixelSize(sizeFactor)) / density);
                // Estimated title area in dp² at the large and at the small title size. It is line
                // height × lines × area width, adjusted by the scaledDensity/density font scale,
                // where lines = ceil(length / (1.8 × width / line height)).
                largeTitleArea = (int) (largeTitleHeightDp * (((int) Math.ceil((float) item.getStrippedTitle().length() / (int) (1.8d * areaWdp / largeTitleHeightDp))) * areaWdp) * displayMetrics.scaledDensity / density);
                smallTitleArea = (int) (smallTitleHeightDp * (((int) Math.ceil((float) item.getStrippedTitle().length() / (int) (1.8d * areaWdp / smallTitleHeightDp))) * areaWdp) * displayMetrics.scaledDensity / density);
            } else {
                largeTitleArea = 0;
                smallTitleArea = 0;
            }
            String textOpt = item.getStrippedExcerptText();
            if (textOpt == null) {
                textOpt = item.getPrimaryItem().getPlainText();
            }
            int smallExcerptArea;
            int largeExcerptArea;
            if (textOpt != null) {
                int largeTextHeightDp = (int) (((float) FlipboardManager.getInstance().getResources().getDimensionPixelSize(R.dimen.section_item_text_excerpt_large)) / density);
                largeExcerptArea = (int) (largeTextHeightDp * (((int) Math.ceil((float) textOpt.length() / (int) (1.8d * areaWdp / largeTextHeightDp))) * areaWdp) * displayMetrics.scaledDensity / density);
                int smallTextHeightDp = (int) (((float) FlipboardManager.getInstance().getResources().getDimensionPixelSize(R.dimen.section_item_text_excerpt)) / density);
                // The compact excerpt is limited to the smaller of 2 lines (on a non-tablet with
                // an image), otherwise 5, and the value 1.8 × width / text height.
                smallExcerptArea = (int) (Math.min(!FlipboardManager.getInstance().isTablet2() && image != null ? 2 : 5, (int) (1.8d * areaWdp / smallTextHeightDp)) * smallTextHeightDp * areaWdp * displayMetrics.scaledDensity / density);
            } else {
                smallExcerptArea = 0;
                largeExcerptArea = 0;
            }
            int totalTextArea = largeTitleArea + largeExcerptArea;
            // A shown image adds its scaled area, with its width capped at the area and at twice
            // the original, and at least 240000. For example, an 800 px area, a 600 × 400 image
            // and density 2 give (800 / 600 → 1) × 400 × 800 / 4 = 80000, raised to 240000.
            if (image != null && image.hasValidDimensions() && weight > 0.25f) {
                int imageWidth = Math.min(areaWpx, image.getOriginal_width() * 2);
                totalTextArea += Math.max((int) ((double) (imageWidth / image.getOriginal_width() * image.getOriginal_height()) * imageWidth / density / density), 240000);
            }
            // Attribution space is needed for a double-chin attribution, or for a distinct primary
            // item at weight 0.5 or more.
            boolean hasPrimaryItem = weight >= 0.5f && item.getPrimaryItem() != item;
            boolean attribution = item.hasDoubleChinAttribution() || hasPrimaryItem;
            int feedbackBarArea;
            int captionLines;
            int availableHeight;
            // On phones with attribution, the height budget loses 100 dp, then 80 for a double
            // chin and 140 for a service item with text. Only here is the caption's area measured.
            if (FlipboardManager.getInstance().isPhone() && attribution) {
                availableHeight = areaHdp - 100;
                if (item.hasDoubleChinAttribution()) {
                    availableHeight -= 80;
                }
                if (item.hasServiceItem() && !StringUtil.isBlank(item.getPrimaryItem().getPlainText())) {
                    availableHeight -= 140;
                }
                if (hasCaption) {
                    Pair<Integer, Integer> shortMeasured = measureText(caption.getText(), areaWdp, R.dimen.section_status_text_small, R.dimen.text_size_medium);
                    feedbackBarArea = shortMeasured.first;
                    captionLines = shortMeasured.second;
                } else {
                    feedbackBarArea = 0;
                    captionLines = 0;
                }
            } else {
                feedbackBarArea = 0;
                captionLines = 0;
                availableHeight = areaHdp;
            }
            // Available area over needed text area; 1 or more means there is room to spare.
            float uTextRatio = areaWdp * availableHeight / (((float) captionLines) + totalTextArea);
            // Areas wider or taller than 1000 dp lose 100 per dp over.
            int tooWide = areaWdp - 1000;
            if (tooWide > 0) {
                score = tooWide * -100 + score;
                new StringBuilder("tooWide(").append(tooWide).append(")");
            }
            int tooTall = areaHdp - 1000;
            if (tooTall > 0) {
                score += tooTall * -100;
                new StringBuilder("tooTall(").append(tooTall).append(")");
            }
            // When attribution uses up all the height, the post scores -100000.
            if (availableHeight <= 0) {
                score -= 100000;
            } else if (uTextRatio >= 1.0f) {
                // Spare room is penalised at 500 per unit above 1, capped at 18. For example, a
                // ratio of 3 gives -1000, and the lowest possible value is -9000.
                score += (int) (-500.0f * Math.min(uTextRatio - 1.0f, 18.0f));
                new StringBuilder("tooBig(").append(uTextRatio).append(")");
            } else {
                // When the full text overflows, the code checks whether the compact title and
                // excerpt fit, with fixed padding for an image (87500 on tablets, 55000
                // otherwise).
                float totalSmallArea = smallTitleArea + smallExcerptArea;
                if (item.getImageUrl() != null && weight > 0.25f) {
                    float bigImagePadding;
                    if (FlipboardManager.getInstance().isTablet2()) {
                        bigImagePadding = 87500.0f;
                    } else {
                        bigImagePadding = 55000.0f;
                    }
                    totalSmallArea = bigImagePadding + totalSmallArea;
                }
                float smallMinRatio = (totalSmallArea + feedbackBarArea) / (areaWdp * availableHeight);
                if (((double) smallMinRatio) >= 0.5d) {
                    // A compact share of 0.5 gives -100 / 0.9, which is -111. At 1.25 the divisor
                    // reaches its 0.01 floor, which gives -10000.
                    score += (int) (-100.0d / Math.max(1.5d - (((double) smallMinRatio) * 1.2d), 0.01d));
                    new StringBuilder("tooSmall(").append(smallMinRatio).append(")");
                }
            }
        } else if (item.isVideo()) {
            // Media, section and ad branches score the area's dp size against fixed ranges through
            // scoreForSize.
            range = new SizeRange();
            range.minWidth = 325;
            range.minHeight = 400;
            range.maxWidth = 450;
            range.maxHeight = 600;
            score += scoreForSize(areaWdp, areaHdp, range, item.getType());
        } else if (item.isAudio()) {
            range = new SizeRange();
            range.minWidth = 300;
            range.minHeight = 450;
            range.maxWidth = 450;
            range.maxHeight = 600;
            score += scoreForSize(areaWdp, areaHdp, range, item.getType());
        } else if (item.isSection()) {
            range = new SizeRange();
            range.minWidth = 300;
            range.minHeight = FlipboardManager.getInstance().isTablet2() ? 500 : 450;
            range.maxWidth = 450;
            range.maxHeight = 600;
            score += scoreForSize(areaWdp, areaHdp, range, item.getType());
        } else if (item.isNativeAd()) {
            boolean disableFacebookAdImageTopLayout = ConfigAccessor.getConfig().DisableFacebookAdImageTopLayout;
            // Without a native ad object, or when config disables its image-top layout, the ad
            // scores as the item it refers to plus 100. Areas under 290 dp tall then lose 50 per
            // dp; for example, 250 dp costs -2000.
            if (item.getFacebookNativeAd() == null || disableFacebookAdImageTopLayout) {
                // The ad is scored as the item it refers to
                score = scoreItem(pageWidth, pageHeight, area, section, item.getRefersTo(), portrait, scoreExplanation) + 100;
                if (areaHdp < 290) {
                    score += (areaHdp - 290) * 50;
                }
            } else {
                range = new SizeRange();
                range.minWidth = 300;
                range.minHeight = 180;
                range.maxWidth = 450;
                range.maxHeight = 280;
                Image img = item.getRefersTo().getAvailableImage();
                if (img != null && img.getOriginal_width() > 0) {
                    // The height range follows the image's aspect at the area width, plus 100 to
                    // plus 300 dp. The width is only checked when it is above 0.
                    range.minHeight = ((areaWdp * img.getOriginal_height()) / img.getOriginal_width()) + 100;
                    range.maxHeight = ((areaWdp * img.getOriginal_height()) / img.getOriginal_width()) + 300;
                }
                score += scoreForSize(areaWdp, areaHdp, range, item.getType());
            }
        } else if (item.isRateMe()) {
            range = new SizeRange();
            range.minWidth = 360;
            range.minHeight = 310;
            range.maxWidth = 600;
            range.maxHeight = 380;
            score += scoreForSize(areaWdp, areaHdp, range, item.getType());
        } else if (item.isVideoAd()) {
            range = new SizeRange();
            range.minWidth = 300;
            range.minHeight = 450;
            range.maxWidth = 450;
            range.maxHeight = 600;
            if (item.getVAST() != null) {
                MediaFile mediaFile = VastKt.selectWidestMediaFile(VastKt.getMediaFiles(item.getVAST()));
                if (!(mediaFile == null || mediaFile.getWidth() <= 0 || mediaFile.getHeight() <= 0)) {
                    // With a sized media file, the width bounds never exceed the area width, so
                    // narrow areas escape the width penalty. The height range runs from the exact
                    // aspect height to 150 dp more.
                    range.minWidth = Math.min(areaWdp, 300);
                    range.maxWidth = Math.min(areaWdp, 450);
                    range.minHeight = (areaWdp * mediaFile.getHeight()) / mediaFile.getWidth();
                    range.maxHeight = ((areaWdp * mediaFile.getHeight()) / mediaFile.getWidth()) + 150;
                }
            }
            score += scoreForSize(areaWdp, areaHdp, range, item.getType());
        } else if (item.isMraidAd()) {
            range = new SizeRange();
            range.minWidth = 300;
            range.minHeight = 300;
            range.maxWidth = 360;
            range.maxHeight = 350;
            if (item.getSize() != null) {
                // A declared ad size sets the height range to its height plus 50 to plus 100.
                range.minHeight = item.getSize().getHeight() + 50;
                range.maxHeight = item.getSize().getHeight() + 100;
            }
            score += scoreForSize(areaWdp, areaHdp, range, item.getType());
        } else {
            // Types not covered above score -10000 on top of any earlier adjustments.
            score -= 10000;
        }
        return score;
    }

    /**
     * Estimates the dp² area the text needs at two sizes. Characters per line are width / text
     * height / 0.8, and lines are at least 1. For example, width 320 and height 16 give 25
     * characters per line, so 60 characters need 3 lines and 16 × 3 × 320 = 15360 at font scale 1.
     * first is the area at smallTextSize and second is the area at largeTextSize.
     */
    private static Pair<Integer, Integer> measureText(CharSequence text, int areaWdp, int largeTextSize, int smallTextSize) {
        Resources resources = FlipboardManager.getInstance().getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        float density = displayMetrics.density;
        int largeTextHeightDp = (int) (((float) resources.getDimensionPixelSize(largeTextSize)) / density);
        int smallTextHeightDp = (int) (((float) resources.getDimensionPixelSize(smallTextSize)) / density);
        int largeTextLines = Math.max((int) Math.ceil((double) (((float) text.length()) / ((float) ((int) (((float) areaWdp) / ((float) largeTextHeightDp) / 0.8f))))), 1);
        int largeLineHeight = (int) ((((largeTextHeightDp * largeTextLines) * areaWdp) * displayMetrics.scaledDensity) / density);
        int smallTextLines = Math.max((int) Math.ceil((double) (((float) text.length()) / ((float) ((int) (((float) areaWdp) / ((float) smallTextHeightDp) / 0.8f))))), 1);
        return new Pair<>(Integer.valueOf((int) ((((smallTextHeightDp * smallTextLines) * areaWdp) * displayMetrics.scaledDensity) / density)), Integer.valueOf(largeLineHeight));
    }

    /**
     * Starts at 150. A dimension below its minimum costs 500 per dp, and one above its maximum
     * costs 50 per dp; the width result replaces the base and the height result adds to it. For
     * example, the video range with a 300 × 700 area gives 150 - 12500 - 5000 = -17350.
     */
    private static int scoreForSize(int areaWdp, int areaHdp, SizeRange range, String debugType) {
        int score = 150;
        StringBuilder sb = new StringBuilder();
        sb.append(debugType).append("-base");
        if (areaWdp < range.minWidth) {
            score = 150 + ((areaWdp - range.minWidth) * 500);
        } else if (areaWdp > range.maxWidth) {
            score = 150 + ((range.maxWidth - areaWdp) * 50);
        }
        if (areaHdp < range.minHeight) {
            score += (areaHdp - range.minHeight) * 500;
        } else if (areaHdp > range.maxHeight) {
            score += (range.maxHeight - areaHdp) * 50;
        }
        return score;
    }

    /**
     * Returns true for an empty item list.
     */
    public final boolean allItemsAreType(String type) {
        for (FeedItem item : items) {
            if (!item.isType(type)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Debug text: the template name, the franchise item id or "none", then each item's type,
     * headline and id, numbered from 1.
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder(template.getName());
        sb.append("franchise: ").append(franchise != null ? franchise.item.getId() : "none");
        int iterations = 0;
        for (FeedItem feedItem : items) {
            iterations++;
            sb.append("\tItem ").append(iterations).append(": ");
            sb.append(feedItem.getType());
            sb.append(", ");
            sb.append(SectionCoverUtil.getHeadline(feedItem));
            sb.append(", ");
            sb.append(feedItem.getId());
        }
        return sb.toString();
    }

    /**
     * The page type must be present and valid, because Enum.valueOf throws otherwise. Without a
     * template name or an id array, or with an unknown template, it throws
     * IllegalArgumentException, and the unknown-template case is reported first.
     */
    SectionPageGroup(Parcel in) {
        franchise = null;
        Bundle bundle = in.readBundle(getClass().getClassLoader());
        String templateName = bundle.getString("template");
        String[] ids = bundle.getStringArray("itemIds");
        String sectionId = bundle.getString("sectionId");
        pageType = PageType.valueOf(bundle.getString("pageType"));
        if (templateName == null || ids == null) {
            throw new IllegalArgumentException("Not enough information to unparcel group");
        }
        template = FlipboardManager.getInstance().findTemplateByName(templateName);
        if (template == null) {
            IllegalArgumentException e = new IllegalArgumentException("Couldn't find template");
            CrashReports.reportWithInfo(e, "Template name was " + templateName);
            throw e;
        }
        items = new ArrayList(ids.length);
        Section loadedSection = FlipboardManager.getInstance().getUser().findSection(sectionId);
        // A section that is not among the user's sections becomes a bare Section built from the
        // id. With no section id, section is null and items stays empty.
        section = loadedSection == null && sectionId != null ? new Section(sectionId, null, null, null, null, false) : loadedSection;
        if (section != null) {
            for (int i = 0; i < ids.length; i++) {
                FeedItem existing = section.findItemById(ids[i]);
                // The first id that cannot be found is read from the "pageboxItem" JSON, and the
                // key is then removed so later misses skip it. Any id still unresolved becomes a
                // placeholder post with sync-failed text.
                if (existing == null) {
                    String pageboxJson = bundle.getString("pageboxItem");
                    if (pageboxJson != null) {
                        existing = (FeedItem) JsonParser.fromJson(pageboxJson, FeedItem.class);
                    }
                    bundle.remove("pageboxItem");
                }
                if (existing == null) {
                    existing = new FeedItem("post");
                    existing.setTitle(FlipboardManager.getInstance().appContext.getString(R.string.sync_failed));
                    existing.setStrippedExcerptText(FlipboardManager.getInstance().appContext.getString(R.string.please_try_again_later));
                }
                items.add(existing);
            }
        }
        score = bundle.getInt("score");
        String pageboxJson = bundle.getString("pagebox");
        SidebarGroup group = pageboxJson != null ? (SidebarGroup) JsonParser.fromJson(pageboxJson, SidebarGroup.class) : null;
        Bundle franchiseMeta = bundle.getBundle("franchiseMeta");
        // The franchise is restored only when both its section and its item are found; otherwise
        // it stays null.
        if (franchiseMeta != null) {
            ItemState franchiseGroupItem = null;
            FeedItem franchiseGroup = null;
            String sectionID = franchiseMeta.getString("franchiseGroupItemSectionId");
            Section franchiseSection = FlipboardManager.getInstance().getUser().findSection(sectionID);
            if (franchiseSection != null) {
                franchiseGroup = franchiseSection.findItemById(franchiseMeta.getString("franchiseGroupItemId"));
            }
            if (franchiseGroup != null) {
                franchiseGroupItem = new ItemState(franchiseGroup);
                franchiseGroupItem.index = franchiseMeta.getInt("pageInFranchise");
                franchiseGroupItem.page = franchiseMeta.getInt("totalPagesInFranchise");
                franchiseGroupItem.subtitle = franchiseMeta.getString("remoteid");
                franchiseGroupItem.title = franchiseMeta.getString("title");
                franchiseGroupItem.navFrom = franchiseMeta.getString("footerTitle");
            }
            franchise = franchiseGroupItem;
        }
        pagebox = group;
        adInfo = null;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString("template", template.getName());
        // Items that are null or have no type are skipped, which leaves null slots at the end of
        // the array.
        String[] itemIds = new String[items.size()];
        int index = 0;
        for (FeedItem item : items) {
            if (!(item == null || item.getType() == null)) {
                int index2 = index + 1;
                itemIds[index] = item.getId();
                if (item.isPagebox()) {
                    // The reader parses this string as JSON. Only the last pagebox item in the
                    // list is kept under this key.
                    bundle.putString("pageboxItem", item.toString());
                }
                index = index2;
            }
        }
        bundle.putStringArray("itemIds", itemIds);
        bundle.putInt("score", score);
        if (section != null) {
            // The Parcel constructor looks the section up again by this remote id.
            bundle.putString("sectionId", section.tocSection.getRemoteid());
        }
        if (pagebox != null) {
            bundle.putString("pagebox", pagebox.toString());
        }
        if (franchise != null) {
            // Each franchise field is written under a key that the Parcel constructor reads back.
            ItemState franchiseGroupItem = franchise;
            Bundle state = new Bundle();
            state.putString("franchiseGroupItemId", franchiseGroupItem.item.getId());
            state.putString("franchiseGroupItemSectionId", franchiseGroupItem.item.getSectionID());
            state.putString("title", franchiseGroupItem.title);
            state.putString("footerTitle", franchiseGroupItem.navFrom);
            state.putString("remoteid", franchiseGroupItem.subtitle);
            state.putInt("pageInFranchise", franchiseGroupItem.index);
            state.putInt("totalPagesInFranchise", franchiseGroupItem.page);
            bundle.putBundle("franchiseMeta", state);
        }
        // Written by name so that PageType.valueOf can restore it.
        bundle.putString("pageType", pageType.name());
        dest.writeBundle(bundle);
    }

    final void setFranchise(ItemState franchise) {
        this.franchise = franchise;
    }

    public final boolean isPageboxAdded() {
        return this.pageboxAdded;
    }

    public enum PageType {
        REGULAR,
        LOADING,
        NO_CONTENT,
        AD,
        FAVORITE_COVER
    }

    /**
     * Bounds in dp that scoreForSize checks an area against.
     */
    static final class SizeRange {
        public int maxHeight;
        public int maxWidth;
        public int minHeight;
        public int minWidth;
    }
}
