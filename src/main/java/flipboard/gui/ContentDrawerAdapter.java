/*
 * Binds a list of content-drawer items to row views for an Android list. It picks one of several
 * row layouts for each item from its item type, and reuses recycled rows through view holders
 * stored in each row's tag. Callers fill the adapter through setItems, addItem and the
 * showLoading/hideLoading pair; each must run on the main thread and ends with
 * notifyDataSetChanged so the list asks again for counts and views. getItemViewType and getView
 * read the same items list and must agree, because getView casts a recycled row's tag to the
 * holder class of the branch it enters. Brick rows size their images from the parent's width and
 * the brick's own dimensions, and split one row into two or three tiles for dual and triple
 * bricks.
 */
package flipboard.gui;

import android.content.Context;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import flipboard.activities.FlipboardActivity2;
import flipboard.gui.section.item.AutoScrollPager;
import flipboard.model.CarouselCard;
import flipboard.model.ConfigBrick;
import flipboard.model.ConfigFolder;
import flipboard.model.ConfigSection;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher;
import flipboard.model.DualBrick;
import flipboard.model.SearchResultHeader;
import flipboard.model.SectionListItem;
import flipboard.model.TripleBrick;
import flipboard.app.R;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.UserSessionManager;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.StringFormatter;
import flipboard.util.FlipboardIntents;
import flipboard.util.ImageLoader;
import flipboard.util.Logger2;
import flipboard.util.ShareUtil;

import java.util.ArrayList;
import java.util.List;

public final class ContentDrawerAdapter extends BaseAdapter {
    /**
     * Shared by all instances; used only for debug traces of icon URLs, dual-brick padding and
     * guide-switcher row reuse.
     */
    private static Logger2 log = Logger2.getLogger("contentdrawer");
    /**
     * Serves as the context for resources and image requests, and as the starting point for every
     * navigation launched from a row.
     */
    protected FlipboardActivity2 activity;
    /**
     * The backing list. The mutators below change this one list in place rather than replacing it,
     * so any outside holder of the reference sees the same contents. Positions passed to getItem
     * and getListItem must lie inside its range, or List.get throws.
     */
    public List<ContentDrawerListItem> items;
    /**
     * Read only by setItems: when set, only folders with a non-null remote id are kept from the
     * incoming list. addItem ignores it.
     */
    public boolean showOnlyFolders;

    /**
     * Holds the carousel pager bound most recently by getView. setItems clears it so it never
     * refers to a row of a replaced list.
     */
    public AutoScrollPager carouselView;
    /**
     * Shared by the header-with-switcher row (its top text and arrow) and the guide-switcher row
     * (its root). It opens the settings screen at the content-guide preference with a slide
     * transition.
     */
    private OnClickListener guideSwitcherClickListener = new OnClickListener() {
        @Override
        public final void onClick(View v) {
            // The result comes back to the activity's onActivityResult with request code 3.
            ContentDrawerAdapter.this.activity.startActivityForResult(FlipboardIntents.createSettingsIntent(ContentDrawerAdapter.this.activity, 0, "pref_international_content_guides"), 3);
            // This must follow the start call to replace the default animation of that launch.
            ContentDrawerAdapter.this.activity.overridePendingTransition(R.anim.slide_in_from_end, R.anim.stack_push);
        }
    };
    /**
     * Read once from the application context. The default row uses it to look up an icon string as
     * a drawable resource name in this package.
     */
    private final String packageName;
    /**
     * Obtained once from the activity. Every row layout is inflated through it against the parent
     * without attaching, as an adapter's getView requires.
     */
    private LayoutInflater inflater;
    /**
     * Non-null only while the loading row is in items. showLoading and hideLoading use it both as
     * the marker and as the element to remove, and isEnabled compares rows against it by identity.
     */
    private ContentDrawerListItem loadingItem;

    /**
     * Returns the same element as getListItem, typed as Object as BaseAdapter requires.
     */
    public final Object getItem(int position) {
        return getListItem(position);
    }

    /**
     * Ids are plain positions, which shift when items are added or removed, so they are reported
     * as unstable.
     */
    public final boolean hasStableIds() {
        return false;
    }

    /**
     * Starts with an empty list so that getCount and getView work before any setItems call.
     */
    public ContentDrawerAdapter(FlipboardActivity2 activity) {
        this.activity = activity;
        // "layout_inflater" is the system service name for LayoutInflater.
        this.inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
        this.items = null;
        this.items = new ArrayList();
        this.packageName = FlipboardManager.getInstance().appContext.getPackageName();
    }

    /**
     * Counts every item, including a loading row added by showLoading.
     */
    public final int getCount() {
        return this.items.size();
    }

    /**
     * Casts without checking; the element is already a ContentDrawerListItem by the list's type.
     */
    public final ContentDrawerListItem getListItem(int position) {
        return (ContentDrawerListItem) this.items.get(position);
    }

    public final long getItemId(int position) {
        return (long) position;
    }

    /**
     * Must stay above every value getItemViewType returns; those values run from 0 to 9.
     */
    public final int getViewTypeCount() {
        return 10;
    }

    /**
     * Maps an item's type to the recycling bucket that getView's branches expect: 2 to 1, 13 to 8,
     * 1 to 2, 4 with a brick to 3, 10 to 4, 11 to 5, 12 to 6 for a top search header or 7
     * otherwise, and 14 to 9. Anything else, including type 4 without a brick and positions
     * outside the list, falls to 0, which getView draws as a default row. Keeping each layout in
     * its own bucket is what makes the holder casts in getView hold.
     */
    public final int getItemViewType(int position) {
        int i = 0;
        if (position < this.items.size() && !this.items.isEmpty()) {
            int type = ((ContentDrawerListItem) this.items.get(position)).getItemType();
            if (type == 2) {
                i = 1;
            } else if (type == 13) {
                i = 8;
            } else if (type == 1) {
                i = 2;
            } else if (type == 4) {
                // A section without a brick stays in bucket 0 and is drawn as a plain default row.
                if (((ConfigSection) this.items.get(position)).brick != null) {
                    i = 3;
                }
            } else if (type == 10) {
                i = 4;
            } else if (type == 11) {
                i = 5;
            } else if (type == 12) {
                // Top and non-top search headers use different layouts and holder classes, so they
                // need separate buckets.
                if (((SearchResultHeader) this.items.get(position)).type == SearchResultHeader.HeaderType.Top) {
                    i = 6;
                } else {
                    i = 7;
                }
            } else if (type == 14) {
                i = 9;
            }
        }
        return i;
    }

    /**
     * Builds or rebinds the row for one position. Each branch either inflates its layout and
     * stores a new holder in the tag, or reuses convertView and its tag. It then writes the fields
     * it owns, so values from the row's previous item are replaced. After the branch, the row's
     * own visibility follows the item's isInvisible flag.
     */
    public final View getView(int position, View convertView, ViewGroup parent) {
        View convertView2;
        // For a position outside the list, convertView is handed back unchanged, possibly null.
        if (position >= this.items.size() || this.items.isEmpty()) {
            convertView2 = convertView;
        } else {
            ContentDrawerListItem o = (ContentDrawerListItem) this.items.get(position);
            // Carousel: the recycled pager is reused, or a new one is built 200 dp tall with extra
            // top padding on phones.
            if (o.getItemType() == 14) {
                AutoScrollPager view;
                if (convertView != null) {
                    view = (AutoScrollPager) convertView;
                    convertView2 = view;
                } else {
                    view = new AutoScrollPager(this.activity);
                    convertView2 = view;
                    // -1 is MATCH_PARENT, so the pager spans the full list width.
                    view.setLayoutParams(new AbsListView.LayoutParams(-1, DisplayUtil.dpToPx(200.0f, this.activity)));
                    if (FlipboardManager.getInstance().isPhone()) {
                        view.setPadding(0, this.activity.getResources().getDimensionPixelSize(R.dimen.item_space_mini), 0, 0);
                    }
                }
                // The pager's sections are replaced on every bind, whether the pager was reused or
                // just built.
                view.setCardSections(((CarouselCard) o).sections);
                this.carouselView = view;
            } else if (o.getItemType() == 11) {
                // Loading row: a fixed layout with nothing to bind, so a recycled view is returned
                // as it is.
                if (convertView == null) {
                    convertView2 = this.inflater.inflate(R.layout.content_drawer_row_loading, parent, false);
                } else {
                    convertView2 = convertView;
                }
            } else if (o.getItemType() == 13) {
                HeaderWithSwitcherViewHolder holder;
                if (convertView != null) {
                    convertView2 = convertView;
                    holder = (HeaderWithSwitcherViewHolder) convertView.getTag();
                } else {
                    convertView2 = this.inflater.inflate(R.layout.content_drawer_row_header_with_guide_switcher, parent, false);
                    holder = new HeaderWithSwitcherViewHolder();
                    holder.titleView = (FLTextView) convertView2.findViewById(R.id.title);
                    holder.topTextView = (FLTextView) convertView2.findViewById(R.id.toptext);
                    holder.arrowImage = (ImageView) convertView2.findViewById(R.id.arrowDown);
                    // Listeners are attached once, at inflation. They do not depend on the item,
                    // so recycled rows keep them.
                    holder.topTextView.setOnClickListener(this.guideSwitcherClickListener);
                    holder.arrowImage.setOnClickListener(this.guideSwitcherClickListener);
                    convertView2.setTag(holder);
                }
                ContentDrawerListItemHeaderWithGuideSwitcher item = (ContentDrawerListItemHeaderWithGuideSwitcher) o;
                holder.titleView.setText(item.title);
                // The switcher text comes from the item's guideSwitcherItem, which must be
                // non-null here.
                holder.topTextView.setText(item.guideSwitcherItem.getTitle());
            } else {
                HeaderViewHolder holder2;
                if (o.getItemType() == 1) {
                    if (convertView != null) {
                        holder2 = (HeaderViewHolder) convertView.getTag();
                        convertView2 = convertView;
                    } else {
                        convertView2 = this.inflater.inflate(R.layout.content_drawer_row_header, parent, false);
                        holder2 = new HeaderViewHolder();
                        holder2.titleView = (FLAgeTextView) convertView2.findViewById(R.id.title);
                        convertView2.setTag(holder2);
                    }
                    ContentDrawerListItemHeader magazineHeader = (ContentDrawerListItemHeader) o;
                    // A header whose category matches the add-more-favorites string, ignoring
                    // case, shows the user's account name in place of its title. Any other header,
                    // including one with a null category, shows its own title.
                    if (magazineHeader.category == null || !magazineHeader.category.equalsIgnoreCase(this.activity.getResources().getString(R.string.add_more_favorites_title))) {
                        holder2.titleView.setText(magazineHeader.title);
                    } else {
                        String displayName;
                        UserSessionManager user = FlipboardManager.getInstance().getUser();
                        // Prefers the account's name and falls back to the screen name only when
                        // the name is null or empty. With no account for the service, the title
                        // view is set to GONE (8).
                        if (user.hasAccountForService("flipboard")) {
                            Account account = user.getAccountForService("flipboard");
                            displayName = account.getName();
                            if (TextUtils.isEmpty(displayName)) {
                                displayName = account.userInfo.getScreenname();
                            }
                            holder2.titleView.setText(displayName);
                        } else {
                            holder2.titleView.setVisibility(8);
                        }
                    }
                } else if (o.getItemType() == 2) {
                    RowViewHolder holder3;
                    FLMediaView imageView;
                    FLAgeTextView titleText;
                    FLAgeTextView descriptionText;
                    // Account row: on reuse the icon is reset before the new URL loads, so the
                    // previous item's image is not shown in the meantime.
                    if (convertView != null) {
                        convertView2 = convertView;
                        holder3 = (RowViewHolder) convertView.getTag();
                        holder3.icon.reset();
                    } else {
                        convertView2 = this.inflater.inflate(R.layout.content_drawer_row_account, parent, false);
                        holder3 = new RowViewHolder();
                        convertView2.setTag(holder3);
                        holder3.icon = (FLMediaView) convertView2.findViewById(R.id.listview_icon);
                        holder3.topText = (FLAgeTextView) convertView2.findViewById(R.id.toptext);
                        holder3.bottomText = (FLAgeTextView) convertView2.findViewById(R.id.bottomtext);
                        holder3.rootView = (ViewGroup) convertView2.findViewById(R.id.content_drawer_row_root);
                    }
                    imageView = holder3.icon;
                    // 0 is VISIBLE. The icon is always shown in this row and is then sized to the
                    // account icon dimension.
                    DisplayUtil.setVisibility(imageView, 0);
                    log.debug("o.getIcon %s", o.getIcon());
                    ImageLoader.newRequest(this.inflater.getContext()).setUrl(o.getIcon()).into(imageView);
                    // Writes into the view's existing layout params object, which the view reads
                    // at its next layout pass.
                    ViewGroup.LayoutParams params = imageView.getLayoutParams();
                    params.width = this.activity.getResources().getDimensionPixelSize(R.dimen.content_drawer_flaccount_icon_size);
                    params.height = this.activity.getResources().getDimensionPixelSize(R.dimen.content_drawer_flaccount_icon_size);
                    titleText = holder3.topText;
                    descriptionText = holder3.bottomText;
                    titleText.setText(o.getName());
                    descriptionText.setText(o.getDescription());
                } else if (o.getItemType() == 4 && ((ConfigSection) o).brick != null) {
                    BrickViewHolder holder4;
                    Context context;
                    if (convertView != null) {
                        convertView2 = convertView;
                        holder4 = (BrickViewHolder) convertView.getTag();
                    } else {
                        convertView2 = this.inflater.inflate(R.layout.content_drawer_row_bricks, parent, false);
                        holder4 = new BrickViewHolder();
                        convertView2.setTag(holder4);
                        View firstTile = convertView2.findViewById(R.id.firstSectionTile);
                        View secondTile = convertView2.findViewById(R.id.secondSectionTile);
                        View thirdTile = convertView2.findViewById(R.id.thirdSectionTile);
                        context = this.inflater.getContext();
                        holder4.image1 = (FLMediaView) firstTile.findViewById(R.id.brickImage);
                        // Selector foregrounds are set once at inflation and kept when the row is
                        // reused.
                        holder4.image1.setForeground(ContextCompat.getDrawable(context, R.drawable.rich_item_white_selector));
                        holder4.image2 = (FLMediaView) secondTile.findViewById(R.id.brickImage);
                        holder4.image2.setForeground(ContextCompat.getDrawable(context, R.drawable.rich_item_white_selector));
                        holder4.image3 = (FLMediaView) thirdTile.findViewById(R.id.brickImage);
                        holder4.image3.setForeground(ContextCompat.getDrawable(context, R.drawable.rich_item_white_selector));
                        holder4.title1 = (FLStaticTextView) firstTile.findViewById(R.id.brickTitle);
                        holder4.title2 = (FLStaticTextView) secondTile.findViewById(R.id.brickTitle);
                        holder4.title3 = (FLStaticTextView) thirdTile.findViewById(R.id.brickTitle);
                        holder4.author1 = (FLStaticTextView) firstTile.findViewById(R.id.brickAuthor);
                        holder4.author2 = (FLStaticTextView) secondTile.findViewById(R.id.brickAuthor);
                        holder4.author3 = (FLStaticTextView) thirdTile.findViewById(R.id.brickAuthor);
                        holder4.imageContainer = (LinearLayout) convertView2.findViewById(R.id.brickImageContainer);
                        // Tiles two and three are shown or hidden as whole containers, so those
                        // container views are kept in the holder.
                        holder4.container2 = secondTile;
                        holder4.container3 = thirdTile;
                        holder4.subheadDivider = convertView2.findViewById(R.id.subhead_divider);
                        holder4.subhead = (FLStaticTextView) convertView2.findViewById(R.id.subhead);
                        holder4.gradient1 = firstTile.findViewById(R.id.brick_gradient);
                        holder4.gradient2 = secondTile.findViewById(R.id.brick_gradient);
                        holder4.gradient3 = thirdTile.findViewById(R.id.brick_gradient);
                    }
                    final ConfigSection section = (ConfigSection) o;
                    // An empty or null subhead hides both the text and its divider.
                    if (TextUtils.isEmpty(section.subhead)) {
                        holder4.subheadDivider.setVisibility(8);
                        holder4.subhead.setVisibility(8);
                    } else {
                        holder4.subhead.setText(section.subhead);
                        holder4.subhead.setVisibility(0);
                        holder4.subheadDivider.setVisibility(0);
                    }
                    // Resetting before the request clears the image left over from the row's
                    // previous item.
                    holder4.image1.reset();
                    ImageLoader.newRequest(this.activity).setUrl(section.brick.getImageURL()).centerCrop().placeholder(R.drawable.light_gray_box).into(holder4.image1);
                    // The byline is blank when the brick hides the author or no author display
                    // name exists. Otherwise the display name is put into the byline format
                    // string.
                    holder4.author1.setText((section.brick != null && !section.brick.showAuthor) || section.author == null || section.author.authorDisplayName == null ? "" : StringFormatter.format(this.activity.getResources().getString(R.string.toc_magazine_byline), section.author.authorDisplayName));
                    // The title is blank when the brick hides it.
                    holder4.title1.setText(section.brick != null && !section.brick.showTitle ? "" : section.title);
                    // i is reused below as each tile's gradient flag: 1 when the tile shows an
                    // author or title over its image, 0 when it shows neither.
                    int i = (section.brick.showAuthor || section.brick.showTitle) ? 1 : 0;
                    DisplayUtil.setVisibility(holder4.gradient1, i != 0 ? 0 : 8);
                    // This block is skipped before the parent has been laid out (width 0), or for
                    // a brick with no width. In that case the image keeps its inflated or previous
                    // size and gets no click listener here. Example: parent 1080 px, container
                    // padding 24 + 24, brick 500 x 250 gives available 1032, scale 2.064, image
                    // 1032 x 516.
                    if (parent.getWidth() > 0 && section.brick.width > 0) {
                        // scale the brick image so it fills the row width minus the container padding
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder4.image1.getLayoutParams();
                        float availableWidth = parent.getWidth() - (holder4.imageContainer.getPaddingLeft() + holder4.imageContainer.getPaddingRight());
                        float brickWidth = section.brick.width;
                        float brickHeight = section.brick.height;
                        float scale = availableWidth / brickWidth;
                        // Layout params are created only when the view has none; otherwise the
                        // existing ones are edited in place.
                        if (layoutParams == null) {
                            layoutParams = new RelativeLayout.LayoutParams(Math.round(brickWidth * scale), Math.round(scale * brickHeight));
                        } else {
                            layoutParams.width = Math.round(brickWidth * scale);
                            layoutParams.height = Math.round(scale * brickHeight);
                        }
                        holder4.image1.setLayoutParams(layoutParams);
                        // A tap on the first tile opens the row's own item.
                        holder4.image1.setOnClickListener(new OnClickListener() {
                            public final void onClick(View v) {
                                FlipboardIntents.openContentDrawerItem(ContentDrawerAdapter.this.activity, o);
                            }
                        });
                    }
                    // Dual brick: the first and second tiles each take half of the full-row size.
                    // Halving starts from image1's current size, which the block above has just
                    // set when the parent had a width. With 1032 x 516, each tile becomes 516 x
                    // 258.
                    if (section.brick.isDualBrick()) {
                        final DualBrick dualBrick = (DualBrick) section.brick;
                        if (dualBrick.childBrick != null) {
                            int width = holder4.image1.getLayoutParams().width;
                            int height = holder4.image1.getLayoutParams().height;
                            // Non-positive sizes, such as MATCH_PARENT (-1) or WRAP_CONTENT (-2),
                            // are left untouched.
                            if (width > 0 && height > 0) {
                                holder4.image1.getLayoutParams().width = width / 2;
                                holder4.image1.getLayoutParams().height = height / 2;
                                log.debug("dual brick padding %s", Integer.valueOf(holder4.image2.getPaddingLeft()));
                                holder4.image2.getLayoutParams().width = width / 2;
                                holder4.image2.getLayoutParams().height = height / 2;
                            }
                            holder4.image2.reset();
                            ImageLoader.newRequest(this.activity).setUrl(dualBrick.childBrick.getImageURL()).centerCrop().placeholder(R.drawable.light_gray_box).into(holder4.image2);
                            DisplayUtil.setVisibility(holder4.container2, 0);
                            // The third tile is GONE, so it takes no space in a dual row.
                            DisplayUtil.setVisibility(holder4.container3, 8);
                            holder4.author2.setText(getAuthorByline(dualBrick.childBrick));
                            holder4.title2.setText(getBrickTitle(dualBrick.childBrick));
                            if (dualBrick.childBrick.showAuthor || dualBrick.childBrick.showTitle) {
                                i = 1;
                            } else {
                                i = 0;
                            }
                            DisplayUtil.setVisibility(holder4.gradient2, i != 0 ? 0 : 8);
                            holder4.image2.setOnClickListener(new OnClickListener() {
                                public final void onClick(View v) {
                                    // The second tile opens the child brick's own section, not the
                                    // row's item.
                                    FlipboardIntents.openContentDrawerItem(ContentDrawerAdapter.this.activity, dualBrick.childBrick.section);
                                }
                            });
                        } else {
                            // A dual brick with no child shows only the first tile.
                            DisplayUtil.setVisibility(holder4.container2, 8);
                            DisplayUtil.setVisibility(holder4.container3, 8);
                        }
                    } else if (section.brick.isTripleBrick()) {
                        // Clears any click listener on the row itself, so taps are handled only by
                        // the tile images.
                        convertView2.setOnClickListener(null);
                        // Triple brick: each column is a third of the full-row width, and its
                        // height is a third minus the header_title_minimum dimension. From 1032 x
                        // 516 that is 344 wide and 172 minus that dimension tall. Columns two and
                        // three copy column one's size.
                        int width = holder4.image1.getLayoutParams().width;
                        int height = holder4.image1.getLayoutParams().height;
                        if (width > 0 && height > 0) {
                            holder4.image1.getLayoutParams().width = width / 3;
                            holder4.image1.getLayoutParams().height = (height / 3) - this.activity.getResources().getDimensionPixelSize(R.dimen.header_title_minimum);
                            holder4.image2.getLayoutParams().width = holder4.image1.getLayoutParams().width;
                            holder4.image3.getLayoutParams().width = holder4.image1.getLayoutParams().width;
                            holder4.image2.getLayoutParams().height = holder4.image1.getLayoutParams().height;
                            holder4.image3.getLayoutParams().height = holder4.image1.getLayoutParams().height;
                        }
                        final TripleBrick tripleBrick = (TripleBrick) section.brick;
                        // There are three cases. With both extra columns, all three tiles are
                        // shown with their own listeners. With only the second column, the third
                        // is INVISIBLE (4). With neither, both are INVISIBLE. INVISIBLE keeps the
                        // slot's space in the row, unlike the GONE used for dual and plain bricks.
                        if (tripleBrick.secondColumn != null && tripleBrick.thirdColumn != null) {
                            holder4.image2.reset();
                            ImageLoader.newRequest(this.activity).setUrl(tripleBrick.secondColumn.getImageURL()).centerCrop().placeholder(R.drawable.light_gray_box).into(holder4.image2);
                            holder4.image3.reset();
                            ImageLoader.newRequest(this.activity).setUrl(tripleBrick.thirdColumn.getImageURL()).centerCrop().placeholder(R.drawable.light_gray_box).into(holder4.image3);
                            DisplayUtil.setVisibility(holder4.image2, 0);
                            DisplayUtil.setVisibility(holder4.image3, 0);
                            DisplayUtil.setVisibility(holder4.container2, 0);
                            DisplayUtil.setVisibility(holder4.container3, 0);
                            holder4.author2.setText(getAuthorByline(tripleBrick.secondColumn));
                            holder4.title2.setText(getBrickTitle(tripleBrick.secondColumn));
                            holder4.author3.setText(getAuthorByline(tripleBrick.thirdColumn));
                            holder4.title3.setText(getBrickTitle(tripleBrick.thirdColumn));
                            if (tripleBrick.secondColumn.showAuthor || tripleBrick.secondColumn.showTitle) {
                                i = 1;
                            } else {
                                i = 0;
                            }
                            DisplayUtil.setVisibility(holder4.gradient2, i != 0 ? 0 : 8);
                            if (tripleBrick.thirdColumn.showAuthor || tripleBrick.thirdColumn.showTitle) {
                                i = 1;
                            } else {
                                i = 0;
                            }
                            DisplayUtil.setVisibility(holder4.gradient3, i != 0 ? 0 : 8);
                            holder4.image2.setOnClickListener(new OnClickListener() {
                                public final void onClick(View v) {
                                    FlipboardIntents.openContentDrawerItem(ContentDrawerAdapter.this.activity, tripleBrick.secondColumn.section);
                                }
                            });
                            holder4.image3.setOnClickListener(new OnClickListener() {
                                public final void onClick(View v) {
                                    FlipboardIntents.openContentDrawerItem(ContentDrawerAdapter.this.activity, tripleBrick.thirdColumn.section);
                                }
                            });
                        } else if (tripleBrick.secondColumn != null) {
                            holder4.image2.reset();
                            ImageLoader.newRequest(this.activity).setUrl(tripleBrick.secondColumn.getImageURL()).centerCrop().placeholder(R.drawable.light_gray_box).into(holder4.image2);
                            DisplayUtil.setVisibility(holder4.image2, 0);
                            DisplayUtil.setVisibility(holder4.image3, 4);
                            DisplayUtil.setVisibility(holder4.container2, 0);
                            DisplayUtil.setVisibility(holder4.container3, 4);
                            holder4.author2.setText(getAuthorByline(tripleBrick.secondColumn));
                            holder4.title2.setText(getBrickTitle(tripleBrick.secondColumn));
                            if (tripleBrick.secondColumn.showAuthor || tripleBrick.secondColumn.showTitle) {
                                i = 1;
                            } else {
                                i = 0;
                            }
                            DisplayUtil.setVisibility(holder4.gradient2, i != 0 ? 0 : 8);
                            // The section is also stored as the view's tag.
                            holder4.image2.setTag(tripleBrick.secondColumn.section);
                            holder4.image2.setOnClickListener(new OnClickListener() {
                                public final void onClick(View v) {
                                    FlipboardIntents.openContentDrawerItem(ContentDrawerAdapter.this.activity, tripleBrick.secondColumn.section);
                                }
                            });
                        } else {
                            // With neither column, both images are reset so no stale pictures
                            // remain, and then hidden.
                            holder4.image2.reset();
                            holder4.image3.reset();
                            DisplayUtil.setVisibility(holder4.image2, 4);
                            DisplayUtil.setVisibility(holder4.image3, 4);
                            DisplayUtil.setVisibility(holder4.container2, 4);
                            DisplayUtil.setVisibility(holder4.container3, 4);
                        }
                    } else {
                        // A plain brick shows just the first tile.
                        DisplayUtil.setVisibility(holder4.container2, 8);
                        DisplayUtil.setVisibility(holder4.container3, 8);
                    }
                } else if (o.getItemType() == 10) {
                    View view2;
                    RowViewHolder holder5;
                    log.debug("item type guideswitch convertview %s - %s", convertView, convertView != null ? convertView.getTag() : null);
                    // Guide-switcher row: a recycled view is reused only when its root has already
                    // been measured to a positive width; otherwise a fresh layout is inflated. The
                    // tag cast relies on bucket 4 holding only these rows.
                    if (convertView == null || ((RowViewHolder) convertView.getTag()).rootView.getWidth() <= 0) {
                        view2 = this.inflater.inflate(R.layout.content_drawer_row_guideswitcher, parent, false);
                        holder5 = new RowViewHolder();
                        view2.setTag(holder5);
                        holder5.topText = (FLAgeTextView) view2.findViewById(R.id.toptext);
                        holder5.bottomText = (FLAgeTextView) view2.findViewById(R.id.bottomtext);
                        holder5.rootView = (ViewGroup) view2.findViewById(R.id.root_container);
                    } else {
                        view2 = convertView;
                        holder5 = (RowViewHolder) convertView.getTag();
                    }
                    holder5.topText.setText(o.getTitle());
                    holder5.bottomText.setText(o.getDescription());
                    // The whole row opens the guide-switcher settings, the same as the switcher
                    // header.
                    holder5.rootView.setOnClickListener(this.guideSwitcherClickListener);
                    log.debug("parent %s and root %s", Integer.valueOf(parent.getWidth()), Integer.valueOf(holder5.rootView.getWidth()));
                    // When the list has a width but the root has none yet, the root gets
                    // MATCH_PARENT width and WRAP_CONTENT height, and a new layout pass is
                    // requested.
                    if (parent.getWidth() > 0 && holder5.rootView.getWidth() == 0) {
                        AbsListView.LayoutParams rootParams = new AbsListView.LayoutParams(-1, -2);
                        holder5.rootView.setLayoutParams(rootParams);
                        holder5.rootView.requestLayout();
                    }
                    convertView2 = view2;
                } else if (o.getItemType() == 12) {
                    // A top header shows its title with its service's icon, or no icon when the
                    // service or its icon is missing. Other headers reuse the plain header layout
                    // with a trimmed title.
                    SearchResultHeader header = (SearchResultHeader) o;
                    SearchHeaderViewHolder topSearchHeaderViewHolder;
                    if (header.type == SearchResultHeader.HeaderType.Top) {
                        TopSearchHeaderViewHolder topSearchHeaderViewHolder2;
                        if (convertView != null) {
                            convertView2 = convertView;
                            topSearchHeaderViewHolder2 = (TopSearchHeaderViewHolder) convertView.getTag();
                        } else {
                            convertView2 = this.inflater.inflate(R.layout.content_drawer_row_search_header, parent, false);
                            topSearchHeaderViewHolder2 = new TopSearchHeaderViewHolder();
                            topSearchHeaderViewHolder2.icon = (FLMediaView) convertView2.findViewById(R.id.icon);
                            topSearchHeaderViewHolder2.titleView = (FLAgeTextView) convertView2.findViewById(R.id.title);
                            convertView2.setTag(topSearchHeaderViewHolder2);
                        }
                        topSearchHeaderViewHolder2.titleView.setText(header.title);
                        ConfigService service = FlipboardManager.getInstance().getConfigService(header.service);
                        if (service == null || service.getIcon() == null) {
                            topSearchHeaderViewHolder2.icon.setVisibility(8);
                        } else {
                            ImageLoader.newRequest(this.inflater.getContext()).setUrl(service.getIcon()).into(topSearchHeaderViewHolder2.icon);
                            topSearchHeaderViewHolder2.icon.setVisibility(0);
                        }
                    } else {
                        if (convertView != null) {
                            convertView2 = convertView;
                            topSearchHeaderViewHolder = (SearchHeaderViewHolder) convertView.getTag();
                        } else {
                            convertView2 = this.inflater.inflate(R.layout.content_drawer_row_header, parent, false);
                            topSearchHeaderViewHolder = new SearchHeaderViewHolder();
                            topSearchHeaderViewHolder.titleView = (FLAgeTextView) convertView2.findViewById(R.id.title);
                            convertView2.setTag(topSearchHeaderViewHolder);
                        }
                        String t = header.title;
                        // Strips a leading categoryList prefix and the whitespace around the rest.
                        // For example, title "abc  def" with categoryList "abc" becomes "def".
                        // Both strings must be non-null here.
                        if (t.startsWith(header.categoryList)) {
                            t = t.substring(header.categoryList.length()).trim();
                        }
                        topSearchHeaderViewHolder.titleView.setText(t);
                    }
                } else {
                    // Default row, used for every type not handled above, including sections
                    // without a brick.
                    RowViewHolder holder6;
                    if (convertView != null) {
                        convertView2 = convertView;
                        holder6 = (RowViewHolder) convertView.getTag();
                        holder6.icon.reset();
                    } else {
                        convertView2 = this.inflater.inflate(R.layout.content_drawer_row_default, parent, false);
                        holder6 = new RowViewHolder();
                        convertView2.setTag(holder6);
                        holder6.topText = (FLAgeTextView) convertView2.findViewById(R.id.toptext);
                        holder6.topTextSuffix = (FLAgeTextView) convertView2.findViewById(R.id.toptext_suffix);
                        holder6.bottomText = (FLAgeTextView) convertView2.findViewById(R.id.bottomtext);
                        holder6.verifiedImage = (FLMediaView) convertView2.findViewById(R.id.verified_image);
                        holder6.icon = (FLMediaView) convertView2.findViewById(R.id.listview_icon);
                        holder6.unreadCount = (FLAgeTextView) convertView2.findViewById(R.id.unreadCount);
                        holder6.followButton = (FollowButton) convertView2.findViewById(R.id.follow_button);
                        holder6.defaultLayout = convertView2.findViewById(R.id.content_drawer_row_default_layout);
                        holder6.rootView = (ViewGroup) convertView2.findViewById(R.id.content_drawer_row_root);
                    }
                    // On phones, a ConfigSection row gets a follow button. The button is bound to
                    // the user's section found by the remote id as a string, or to a new Section
                    // built from that id and the item's title when the user has none. A tap on the
                    // row body opens that section.
                    if ((o instanceof ConfigSection) && FlipboardManager.getInstance().isPhone()) {
                        String remoteId = String.valueOf(((ConfigSection) o).remoteid);
                        Section section2 = FlipboardManager.getInstance().getUser().findSection(remoteId);
                        if (section2 == null && remoteId != null) {
                            section2 = new Section(remoteId, null, o.getTitle(), null, null, false);
                        }
                        if (section2 != null) {
                            holder6.followButton.setVisibility(0);
                            holder6.followButton.setSection(section2);
                            // Captured by the listener below; each bind installs a new listener
                            // for the row's current section.
                            final Section clickedSection = section2;
                            holder6.defaultLayout.setOnClickListener(new OnClickListener() {
                                public final void onClick(View v) {
                                    FlipboardIntents.openSection(ContentDrawerAdapter.this.activity, clickedSection, "simple_content_guide");
                                }
                            });
                        } else {
                            holder6.followButton.setVisibility(8);
                        }
                    } else {
                        // Non-section items, and sections on non-phone devices, never show the
                        // follow button.
                        holder6.followButton.setVisibility(8);
                    }
                    FLAgeTextView tv = holder6.topText;
                    FLAgeTextView descriptionText = holder6.bottomText;
                    FLMediaView imageView = holder6.icon;
                    if (tv != null) {
                        tv.setText(o.getName());
                        // Disabled items draw their title in the grey subtitle color.
                        tv.setTextColor(ContextCompat.getColor(this.activity, o.isDisabled() ? R.color.content_drawer_subtitle_grey : R.color.content_drawer_title));
                    }
                    if (descriptionText != null) {
                        // A missing or empty description collapses the bottom text.
                        if (o.getDescription() == null || o.getDescription().isEmpty()) {
                            ShareUtil.setVisibility(descriptionText, 8);
                        } else {
                            ShareUtil.setVisibility(descriptionText, 0);
                            descriptionText.setText(o.getDescription());
                        }
                    }
                    // An icon string is first tried as a drawable name in this package.
                    // getIdentifier returns 0 when no resource matches; then a value starting with
                    // "http" is loaded as a URL, and any other value hides the icon.
                    if (imageView == null || o.getIcon() == null) {
                        DisplayUtil.setVisibility(imageView, 8);
                    } else {
                        DisplayUtil.setVisibility(imageView, 0);
                        int identifier = this.activity.getResources().getIdentifier(o.getIcon(), "drawable", this.packageName);
                        if (identifier != 0) {
                            imageView.setBitmap(identifier);
                        } else {
                            String iconURL = o.getIcon();
                            if (iconURL != null) {
                                if (iconURL.startsWith("http")) {
                                    ImageLoader.Builder imageRequest = ImageLoader.newRequest(this.inflater.getContext());
                                    // Profile sections get the image loader's default transform on
                                    // their icon.
                                    if ((o instanceof ConfigSection) && "profile".equals(((ConfigSection) o).feedType)) {
                                        imageRequest.useDefaultTransform();
                                    }
                                    imageRequest.setUrl(iconURL).into(imageView);
                                } else {
                                    imageView.reset();
                                    imageView.setVisibility(8);
                                }
                            } else if (o instanceof ConfigSection) {
                                ConfigSection configSection = (ConfigSection) o;
                                if (configSection.remoteid != null) {
                                    ConfigService config = FlipboardManager.getInstance().getConfigService(String.valueOf(configSection.remoteid));
                                    if (config != null) {
                                        ImageLoader.Builder imageRequest2 = ImageLoader.newRequest(this.inflater.getContext());
                                        if ("profile".equals(configSection.feedType)) {
                                            imageRequest2.useDefaultTransform();
                                        }
                                        imageRequest2.setUrl(config.getIcon()).into(imageView);
                                    }
                                } else {
                                    imageView.reset();
                                    imageView.setVisibility(8);
                                }
                            }
                        }
                        // The icon size is set to row_icon_size whenever the item has an icon
                        // string.
                        ViewGroup.LayoutParams iconLayoutParams = imageView.getLayoutParams();
                        iconLayoutParams.width = this.activity.getResources().getDimensionPixelSize(R.dimen.row_icon_size);
                        iconLayoutParams.height = this.activity.getResources().getDimensionPixelSize(R.dimen.row_icon_size);
                    }
                    FLAgeTextView titleSuffixTextView = holder6.topTextSuffix;
                    if (titleSuffixTextView != null) {
                        String titleSufix = o.getTitleSuffix();
                        // Setting null when the item has no suffix keeps a recycled row from
                        // showing the previous item's suffix.
                        if (titleSufix != null) {
                            titleSuffixTextView.setText(titleSufix);
                        } else {
                            titleSuffixTextView.setText(null);
                        }
                    }
                    // Looked up once and used for both the verified badge and the unread count.
                    ConfigService service2 = FlipboardManager.getInstance().getConfigService(String.valueOf(o.getService()));
                    FLMediaView verifiedImage = holder6.verifiedImage;
                    if (verifiedImage != null) {
                        // The badge shows only for a verified item that names a service, using
                        // that service's verified image URL or its default.
                        if (!o.isVerified() || o.getService() == null) {
                            DisplayUtil.setVisibility(verifiedImage, 8);
                        } else {
                            ImageLoader.newRequest(this.inflater.getContext()).setUrl(service2.getVerifiedImageURLOrDefault()).into(verifiedImage);
                            DisplayUtil.setVisibility(verifiedImage, 0);
                        }
                    }
                    FLAgeTextView unreadCount = holder6.unreadCount;
                    // Counts show only when the service supports them and the count is positive.
                    // 1000 or more reads "999+", so 1500 shows "999+" and 42 shows "42".
                    if (!service2.supportsUnreadCounts) {
                        ShareUtil.setVisibility(unreadCount, 8);
                    } else if (o.getUnreadCount() > 0) {
                        String text;
                        if (o.getUnreadCount() >= 1000) {
                            text = "999+";
                        } else {
                            text = Integer.toString(o.getUnreadCount());
                        }
                        unreadCount.setText(text);
                        ShareUtil.setVisibility(unreadCount, 0);
                    } else {
                        ShareUtil.setVisibility(unreadCount, 8);
                    }
                    // Applied last so it overrides any icon visibility set above.
                    if (o.hideImageURL()) {
                        DisplayUtil.setVisibility(imageView, 8);
                    }
                }
            }
            // 4 is INVISIBLE: the row keeps its height in the list but draws nothing. Otherwise
            // the row is made visible, which a recycled row that was invisible before needs.
            if (o.isInvisible()) {
                DisplayUtil.setVisibility(convertView2, 4);
            } else {
                DisplayUtil.setVisibility(convertView2, 0);
            }
        }
        return convertView2;
    }

    /**
     * Returns the formatted byline for the brick's section author. It returns an empty string when
     * the brick hides authors or its section, author or display name is missing.
     */
    private String getAuthorByline(ConfigBrick brick) {
        return brick.showAuthor && brick.section != null && brick.section.author != null && brick.section.author.authorDisplayName != null ? StringFormatter.format(this.activity.getResources().getString(R.string.toc_magazine_byline), brick.section.author.authorDisplayName) : "";
    }

    /**
     * Returns the brick section's title, or an empty string when the brick hides titles or has no
     * section.
     */
    private static String getBrickTitle(ConfigBrick brick) {
        return brick.showTitle && brick.section != null ? brick.section.title : "";
    }

    /**
     * Appends one loading row at the end of the list. Repeated calls while one is shown do
     * nothing.
     */
    public final void showLoading() {
        ensureUiThread();
        if (this.loadingItem == null) {
            this.loadingItem = new SectionListItem();
            this.loadingItem.setTitle(this.activity.getString(R.string.loading));
            this.items.add(this.loadingItem);
            notifyDataSetChanged();
        }
    }

    /**
     * Removes the loading row by identity and clears the marker; does nothing when no loading row
     * is shown.
     */
    public final void hideLoading() {
        ensureUiThread();
        if (this.loadingItem != null) {
            this.items.remove(this.loadingItem);
            this.loadingItem = null;
            notifyDataSetChanged();
        }
    }

    /**
     * Rows can be tapped except the loading row, type 1 headers and search headers. Positions
     * outside the list are reported as not enabled.
     */
    public final boolean isEnabled(int position) {
        boolean z = false;
        if (position < this.items.size() && !this.items.isEmpty()) {
            ContentDrawerListItem item = (ContentDrawerListItem) this.items.get(position);
            if (item != this.loadingItem && item.getItemType() != 1 && item.getItemType() != 12) {
                z = true;
            }
        }
        return z;
    }

    /**
     * Appends at the end and refreshes the list; showOnlyFolders does not filter here.
     */
    public final void addItem(ContentDrawerListItem item) {
        ensureUiThread();
        this.items.add(item);
        notifyDataSetChanged();
    }

    /**
     * Replaces the contents of the existing items list with itemList, or with only its folders
     * when showOnlyFolders is set. A null list is logged and ignored, leaving the current items in
     * place.
     */
    public final void setItems(List<ContentDrawerListItem> itemList) {
        ensureUiThread();
        if (itemList != null) {
            if (this.showOnlyFolders) {
                // Filtering builds a new list from a copy, leaving the caller's list as it was.
                List<ContentDrawerListItem> sectionList = new ArrayList(itemList);
                itemList = new ArrayList();
                for (ContentDrawerListItem section : sectionList) {
                    if ((section instanceof ConfigFolder) && ((ConfigFolder) section).remoteid != null) {
                        itemList.add(section);
                    }
                }
            }
            this.items.clear();
            this.items.addAll(itemList);
            // getView builds the carousel row again for the new items, so the old reference is
            // dropped.
            this.carouselView = null;
            notifyDataSetChanged();
            return;
        }
        Logger2.main.warn("Tried to setItems to a null list in content drawer, ignoring");
    }

    /**
     * Throws a RuntimeException when called from any thread other than the main looper's. Each
     * list mutator calls it first, because the list view reads the items on that thread.
     */
    private static void ensureUiThread() {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new RuntimeException("Only the UI thread is allowed to do this");
        }
    }

    /**
     * Holds the three tiles of a brick row: image, title, author and gradient for each. It also
     * holds the containers of tiles two and three, the image container whose padding is subtracted
     * when sizing, and the subhead with its divider.
     */
    static final class BrickViewHolder {
        FLMediaView image1;
        FLMediaView image2;
        FLMediaView image3;
        FLStaticTextView title1;
        FLStaticTextView title2;
        FLStaticTextView title3;
        FLStaticTextView author1;
        FLStaticTextView author2;
        FLStaticTextView author3;
        LinearLayout imageContainer;
        View container2;
        View container3;
        FLStaticTextView subhead;
        View subheadDivider;
        View gradient1;
        View gradient2;
        View gradient3;
    }

    /**
     * Views of the header row with a guide switcher; its top text and arrow share the switcher
     * listener.
     */
    static final class HeaderWithSwitcherViewHolder {
        FLTextView titleView;
        FLTextView topTextView;
        ImageView arrowImage;
    }

    /**
     * Title view of a type 1 header row.
     */
    static final class HeaderViewHolder {
        FLAgeTextView titleView;
    }

    /**
     * Title view of a non-top search header, which reuses the type 1 header layout.
     */
    static final class SearchHeaderViewHolder {
        FLAgeTextView titleView;
    }

    /**
     * Icon and title of a top search header.
     */
    static final class TopSearchHeaderViewHolder {
        FLMediaView icon;
        FLAgeTextView titleView;
    }

    /**
     * Shared by the account, guide-switcher and default rows. Each branch fills only the fields
     * its layout has, so the fields it leaves null must not be read for those rows.
     */
    static final class RowViewHolder {
        FLMediaView icon;
        FLAgeTextView topText;
        FLAgeTextView topTextSuffix;
        FLAgeTextView bottomText;
        FLMediaView verifiedImage;
        FLAgeTextView unreadCount;
        FollowButton followButton;
        View defaultLayout;
        ViewGroup rootView;
    }
}
