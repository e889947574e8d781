/*
 * Backs a search result list. items holds SearchResultItem rows, and getItemViewType maps each
 * row's feedType to one of eleven view types, 0 to 10. getView reuses or inflates a row view,
 * keeps a per-type holder in the view's tag, then fills the holder's views from the item. The add,
 * remove and clear methods assert that they run on the UI thread and call notifyDataSetChanged
 * after each change. A topic row with a non-empty topicList is drawn as a TopicListView that uses
 * the shared topicClickListener and topicLineNumber fields.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import flipboard.app.R;
import flipboard.model.ConfigService;
import flipboard.model.SearchResultItem;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.StringFormatter;
import flipboard.util.ImageLoader;
import flipboard.util.Logger2;
import flipboard.util.ShareUtil;

import java.util.ArrayList;
import java.util.List;

public final class SearchListAdapter extends BaseAdapter implements Filterable {
    private Context context;
    private LayoutInflater inflater;

    /**
     * Rows in display order. Changes made through the methods below are checked against the UI
     * thread and followed by notifyDataSetChanged; direct edits from the package skip both.
     */
    final List<SearchResultItem> items = new ArrayList<SearchResultItem>();
    /**
     * Handed to each TopicListView row (type 1) on every bind.
     */
    View.OnClickListener topicClickListener;
    /**
     * Line count handed to each TopicListView row on every bind, so a change shows only once rows
     * are rebound.
     */
    int topicLineNumber;

    public SearchListAdapter(Context context) {
        super();
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Must cover every value getItemViewType can return other than IGNORE_ITEM_VIEW_TYPE; types
     * run 0 to 10, which gives 11, so a new type needs this raised.
     */
    public int getViewTypeCount() {
        return 11;
    }

    /**
     * Matches feedType without regard to case. The returned number is also the switch key in
     * getView and isEnabled, so all three must stay in step. Sources and profiles share type 3,
     * which getView draws in its default branch.
     */
    @Override
    public int getItemViewType(int position) {
        // Positions past the end report IGNORE_ITEM_VIEW_TYPE instead of reaching items.get.
        if (position >= items.size() || items.isEmpty()) {
            return Adapter.IGNORE_ITEM_VIEW_TYPE;
        }

        SearchResultItem item = items.get(position);
        String type = item.feedType;

        if (type.equalsIgnoreCase(SearchResultItem.FEED_TYPE_TOPIC)) {
            // A topic with at least one entry in topicList is type 1, a whole TopicListView row; a
            // topic whose list is null or empty is type 0, a single tag row.
            return item.topicList!= null && item.topicList.size() > 0 ? 1 : 0;
        } else if (type.equalsIgnoreCase(SearchResultItem.FEED_TYPE_MAGAZINE)) {
            return 2;
        } else if (type.equalsIgnoreCase(SearchResultItem.FEED_TYPE_SOURCE) || type.equalsIgnoreCase(SearchResultItem.FEED_TYPE_PROFILE)) {
            return 3;
        } else if (type.equalsIgnoreCase(SearchResultItem.FEED_TYPE_MORE)) {
            return 4;
        } else if (type.equalsIgnoreCase(SearchResultItem.FEED_TYPE_HEADER_SUB)) {
            return 5;
        } else if (type.equalsIgnoreCase(SearchResultItem.FEED_TYPE_HEADER_TOP)) {
            return 6;
        } else if (type.equalsIgnoreCase(SearchResultItem.FEED_TYPE_3RD_PARTY_RESULT)) {
            return 7;
        } else if (type.equalsIgnoreCase(SearchResultItem.FEED_TYPE_COLLAPSED)) {
            return 8;
        } else if (type.equalsIgnoreCase(SearchResultItem.FEED_TYPE_LOADING)) {
            return 9;
        } else if (type.equalsIgnoreCase(SearchResultItem.FEED_TYPE_AUTO_SUGGEST)) {
            return 10;
        } else {
            // Unknown feed types land here, and getView still draws them with the profile layout
            // through its default branch.
            return Adapter.IGNORE_ITEM_VIEW_TYPE;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when rows are inserted or removed above it.
        return position;
    }

    /**
     * Holders are cached in each row view's tag so a recycled convertView is rebound without
     * findViewById. Each case in getView casts the tag to its own holder class, which relies on
     * the list recycling views only within the same view type.
     */
    static final class TopicTagHolder {
        TopicTagView tagView;
    }

    static final class MagazineHolder {
        FLMediaView image;
        FLStaticTextView title;
        FLStaticTextView author;
        FLTextView description;
        FLStaticTextView metrics;
    }

    static final class ProfileHolder {
        ImageView icon;
        UsernameTextView title;
        FLStaticTextView subtitle;
    }

    static final class SearchResultHolder {
        FLMediaView icon;
        FLAgeTextView topText;
        FLAgeTextView topSuffix;
        FLAgeTextView bottomText;
        FLMediaView verifiedImage;
    }

    static final class SeeAllHolder {
        FLStaticTextView seeAllText;
    }

    /**
     * Used by both header types, 5 and 6; only type 6 looks up icon, so icon stays null in type 5
     * rows.
     */
    static final class HeaderHolder {
        FLAgeTextView title;
        FLMediaView icon;
    }

    static final class AutoSuggestHolder {
        ImageView icon;
        FLTextView text;
    }


    /**
     * Binds one row: reuses convertView with its tagged holder when one is given, else inflates
     * the layout for the row's type and creates the holder, then writes the item's fields into it.
     * Most fields are set or cleared on every bind so values from a recycled row do not show
     * through.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Out-of-range positions return convertView unchanged, which may be null.
        if (position >= items.size() || items.isEmpty()) {
            return convertView;
        }

        SearchResultItem item = items.get(position);
        View itemView = convertView;
        int type = getItemViewType(position);
        switch (type) {
            case 8: {
                SeeAllHolder holder;
                if (itemView != null) {
                    holder = (SeeAllHolder) itemView.getTag();
                } else {
                    itemView = View.inflate(context, R.layout.search_see_all, null);
                    holder = new SeeAllHolder();
                    holder.seeAllText = (FLStaticTextView) itemView.findViewById(R.id.see_all_text);
                    itemView.setTag(holder);
                }
                // Type 8 rows are FLSearchView.CollapsedCategory objects. The text reports how
                // many pendingItems remain; for example, 3 pending items fill the format with 3.
                FLSearchView.CollapsedCategory category = (FLSearchView.CollapsedCategory) item;

                holder.seeAllText.setText(StringFormatter.format(holder.seeAllText.getContext().getString(R.string.show_n_more_results_format), category.pendingItems.size()));
                break;
            }
            case 5: {
                HeaderHolder holder;
                if (itemView != null) {
                    holder = (HeaderHolder) itemView.getTag();
                } else {
                    itemView = inflater.inflate(R.layout.content_drawer_row_header, null);
                    holder = new HeaderHolder();
                    holder.title = (FLAgeTextView) itemView.findViewById(R.id.title);
                    // The smaller text size is set only at inflation; a recycled type 5 row keeps
                    // the size it was created with.
                    holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            context.getResources().getDimensionPixelSize(R.dimen.row_header_text_smaller));
                    itemView.setTag(holder);
                }

                // A null title leaves whatever text the recycled row already held.
                if (item.title != null) {
                    holder.title.setText(item.title.toUpperCase());
                }
                break;
            }
            case 6: {
                HeaderHolder holder;
                if (itemView != null) {
                    holder = (HeaderHolder) itemView.getTag();
                } else {
                    itemView = inflater.inflate(R.layout.content_drawer_row_search_header, null);
                    holder = new HeaderHolder();
                    holder.title = (FLAgeTextView) itemView.findViewById(R.id.title);
                    holder.icon = (FLMediaView) itemView.findViewById(R.id.icon);
                    itemView.setTag(holder);
                }

                // A type 6 item needs a non-null title, since toUpperCase is called on it
                // directly.
                holder.title.setText(item.title.toUpperCase());

                // The icon is shown only when the item's service has a configured icon. Otherwise
                // it is hidden, so a recycled row does not keep the previous header's icon.
                ConfigService service = FlipboardManager.getInstance().getConfigService(item.service);
                if (service != null && service.getIcon() != null) {
                    ImageLoader.newRequest(inflater.getContext()).load(service.getIcon()).into(holder.icon);
                    holder.icon.setVisibility(View.VISIBLE);
                } else {
                    holder.icon.setVisibility(View.GONE);
                }

                // A parseable bannerColor, such as "#FF0000" after trimming, paints the row and
                // turns the title white. A null value, or one that makes Color.parseColor throw
                // IllegalArgumentException, falls back to styleHeader's gradient and title color.
                String bannerColor = item.bannerColor;
                if (bannerColor != null) {
                    try {
                        itemView.setBackgroundColor(Color.parseColor(bannerColor.trim()));
                        holder.title.setTextColor(ContextCompat.getColor(context, R.color.white));
                    } catch (IllegalArgumentException ex) {
                        Logger2.main.debug("search result banner color can't be parsed: %s", item.bannerColor);
                        ex.printStackTrace();
                        styleHeader(itemView, holder);
                    }
                } else {
                    styleHeader(itemView, holder);
                }
                break;
            }
            // Loading rows carry no data, so a recycled view is returned as it is.
            case 9:
                if (itemView == null) {
                    itemView = View.inflate(context, R.layout.content_drawer_row_loading, null);
                }
                break;
            // Handles type 3 (source and profile) and every value no other case claims, including
            // IGNORE_ITEM_VIEW_TYPE for unknown feed types. Its place in the middle of the switch
            // does not matter, because every case ends with break.
            default: {
                ProfileHolder holder;
                if (itemView != null) {
                    holder = (ProfileHolder) itemView.getTag();
                } else {
                    itemView = inflater.inflate(R.layout.source_profile_search_result, null);
                    holder = new ProfileHolder();
                    holder.icon = (ImageView) itemView.findViewById(R.id.result_icon);
                    holder.title = (UsernameTextView) itemView.findViewById(R.id.title_text);
                    holder.subtitle = (FLStaticTextView) itemView.findViewById(R.id.sub_title_text);
                    itemView.setTag(holder);
                }
                // With a URL, the profile placeholder shows until ImageLoader fills the icon,
                // center-cropped. Without one, the placeholder is set directly, which replaces any
                // image left from a recycled row.
                if (item.imageURL != null) {
                    ImageLoader.newRequest(inflater.getContext()).placeholder(R.drawable.icon_profile_down).load(item.imageURL).centerCrop().into(holder.icon);
                } else {
                    holder.icon.setImageResource(R.drawable.icon_profile_down);
                }
                holder.title.setText(item.title);
                holder.title.setVerifiedType(item.verifiedType);
                holder.subtitle.setText(item.description != null ? item.description : "");
                break;
            }
            case 2: {
                MagazineHolder holder;
                if (itemView != null) {
                    holder = (MagazineHolder) itemView.getTag();
                } else {
                    itemView = inflater.inflate(R.layout.magazine_search_result, null);
                    holder = new MagazineHolder();
                    holder.image = (FLMediaView) itemView.findViewById(R.id.magazine_image);
                    holder.title = (FLStaticTextView) itemView.findViewById(R.id.title_text);
                    holder.author = (FLStaticTextView) itemView.findViewById(R.id.author_name);
                    holder.description = (FLTextView) itemView.findViewById(R.id.desc_text);
                    holder.metrics = (FLStaticTextView) itemView.findViewById(R.id.magazine_metrics);
                    itemView.setTag(holder);
                }
                // The light gray placeholder shows until the magazine image is loaded into the
                // view.
                ImageLoader.newRequest(inflater.getContext()).placeholder(R.drawable.light_gray_box).load(item.imageURL).into(holder.image);

                holder.title.setText(item.title);
                holder.description.setText(item.description != null ? item.description : "");
                // The byline format is filled with the author's name, or the line is blanked when
                // there is no author.
                holder.author.setText(item.magazineAuthor != null ?
                        String.format(context.getString(R.string.toc_magazine_byline), item.magazineAuthor) : "");
                holder.metrics.setText(item.metricsDisplay != null ? item.metricsDisplay : "");
                break;
            }
            case 4: {
                SeeAllHolder holder;
                if (itemView != null) {
                    holder = (SeeAllHolder) itemView.getTag();
                } else {
                    itemView = View.inflate(context, R.layout.search_see_all, null);
                    holder = new SeeAllHolder();
                    holder.seeAllText = (FLStaticTextView) itemView.findViewById(R.id.see_all_text);
                    itemView.setTag(holder);
                }

                // The see_all_search_results format is filled with the item title.
                String formatText = context.getString(R.string.see_all_search_results);
                holder.seeAllText.setText(String.format(formatText, item.title));

                break;
            }
            case 7: {
                SearchResultHolder holder;
                if (itemView != null) {
                    holder = (SearchResultHolder) itemView.getTag();
                    holder.icon.reset();
                } else {
                    itemView = inflater.inflate(R.layout.content_drawer_row_search_result, null);
                    holder = new SearchResultHolder();
                    itemView.setTag(holder);
                    holder.topText = (FLAgeTextView) itemView.findViewById(R.id.toptext);
                    holder.topSuffix = (FLAgeTextView) itemView.findViewById(R.id.toptext_suffix);
                    holder.bottomText = (FLAgeTextView) itemView.findViewById(R.id.bottomtext);
                    holder.verifiedImage = (FLMediaView) itemView.findViewById(R.id.verified_image);
                    holder.icon = (FLMediaView) itemView.findViewById(R.id.listview_icon);
                }
                FLAgeTextView topText = holder.topText;
                FLAgeTextView bottomText = holder.bottomText;
                FLMediaView icon = holder.icon;

                // topText, bottomText and topSuffix are each checked for null, since findViewById
                // returns null when an id is absent from the inflated layout.
                if (topText != null) {
                    topText.setText(item.title);
                }
                if (bottomText != null) {
                    // A null or empty description hides the bottom line instead of leaving a blank
                    // gap.
                    if (item.description != null && !item.description.equals("")) {
                        DisplayUtil.setVisibility(bottomText, View.VISIBLE);
                        bottomText.setText(item.description);
                    } else {
                        DisplayUtil.setVisibility(bottomText, View.GONE);
                    }
                }

                if (item.imageURL != null) {
                    DisplayUtil.setVisibility(icon, View.VISIBLE);
                    // Image URLs of the form "R.drawable..." name a bundled drawable resource
                    if (item.imageURL.startsWith("R.drawable")) {
                        Resources res = context.getResources();
                        // The resource name is the text after the last dot; for example,
                        // "R.drawable.icon_search" gives "icon_search", which is looked up as a
                        // drawable in the app's package.
                        String resName = item.imageURL.substring(item.imageURL.lastIndexOf('.') + 1);
                        int resId = res.getIdentifier(resName, "drawable", FlipboardManager.getInstance().appContext.getPackageName());
                        // getIdentifier returns 0 when no drawable has that name, and the icon is
                        // then left as it is.
                        if (resId != 0) {
                            icon.setBitmap(resId);
                        }
                    } else {
                        ImageLoader.newRequest(inflater.getContext()).load(item.imageURL).into(icon);
                    }
                    // The existing layout params are edited in place. Favicons get the small icon
                    // size and all other images get the row icon size, both read in pixels from
                    // dimension resources.
                    ViewGroup.LayoutParams iconLayoutParams = icon.getLayoutParams();
                    if (item.isFavicon) {
                        iconLayoutParams.width = context.getResources().getDimensionPixelSize(R.dimen.small_icon_size);
                        iconLayoutParams.height = context.getResources().getDimensionPixelSize(R.dimen.small_icon_size);
                    } else {
                        iconLayoutParams.width = context.getResources().getDimensionPixelSize(R.dimen.row_icon_size);
                        iconLayoutParams.height = context.getResources().getDimensionPixelSize(R.dimen.row_icon_size);
                    }
                } else {
                    DisplayUtil.setVisibility(icon, View.GONE);
                }

                if (holder.topSuffix != null) {
                    String titleSuffix = item.titleSuffix;
                    if (titleSuffix != null) {
                        holder.topSuffix.setText(titleSuffix);
                    } else {
                        // Setting null clears the suffix so a recycled row does not show the
                        // previous item's suffix.
                        holder.topSuffix.setText(null);
                    }
                }

                break;
            }
            case 10: {
                AutoSuggestHolder holder;
                if (itemView != null) {
                    holder = (AutoSuggestHolder) itemView.getTag();
                } else {
                    itemView = inflater.inflate(R.layout.search_auto_suggest, null);
                    holder = new AutoSuggestHolder();
                    holder.text = (FLTextView) itemView.findViewById(R.id.search_auto_suggest_text);
                    holder.icon = (ImageView) itemView.findViewById(R.id.search_auto_suggest_icon);
                    // The tint is applied once, when the row is created, and stays with the icon
                    // as the row is recycled.
                    holder.icon.setColorFilter(ContextCompat.getColor(context, R.color.auto_suggest_search_icon));
                    itemView.setTag(holder);
                }
                holder.text.setText(item.title);
                break;
            }
            case 1:
                // A type 1 row is the TopicListView itself with no holder tag, so a recycled view
                // is cast directly.
                TopicListView listView;
                if (itemView != null) {
                    listView = (TopicListView) itemView;
                } else {
                    listView = new TopicListView(context);
                    itemView = listView;
                }
                // Listener, topics and line count are pushed on every bind, so changes to the
                // shared fields reach a row whenever it is rebound.
                listView.setTopicClickListener(topicClickListener);
                listView.setItem(item.topicList);
                listView.setTopicLineNumber(topicLineNumber);
                break;
            // A type 0 row is a single topic tag, used when the topic item has no topicList
            // entries.
            case 0:
                TopicTagHolder holder;
                if (itemView != null) {
                    holder = (TopicTagHolder) itemView.getTag();
                } else {
                    itemView = inflater.inflate(R.layout.topic_search_result, null);
                    holder = new TopicTagHolder();
                    holder.tagView = (TopicTagView) itemView.findViewById(R.id.search_result_topic_tag);
                    itemView.setTag(holder);
                }

                holder.tagView.setTopicText(item.title);
                break;
        }
        return itemView;
    }

    /**
     * Loading rows (9) and both header types (6 and 5) are not clickable. Every other type reports
     * enabled, including IGNORE_ITEM_VIEW_TYPE for out-of-range positions.
     */
    @Override
    public boolean isEnabled(int position) {
        int type = getItemViewType(position);
        if (type == 9 || type == 6 || type == 5) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Default header look, used when a top header has no bannerColor or the color cannot be
     * parsed. It also resets a recycled row that was painted with a banner color before.
     */
    private void styleHeader(View itemView, HeaderHolder holder) {
        itemView.setBackgroundResource(R.drawable.content_guide_row_header_gradient);
        holder.title.setTextColor(ContextCompat.getColor(context, R.color.content_drawer_title));
    }

    @Override
    public Filter getFilter() {
        return null;
    }

    /**
     * Appends at the end. Every add method asserts the UI thread, because getView reads items on
     * that thread, and then notifies the list.
     */
    public void addItem(SearchResultItem item) {
        ShareUtil.assertOnUiThread("SearchListAdapter:add_item");
        items.add(item);
        notifyDataSetChanged();
    }

    public void addItemAt(int index, SearchResultItem item) {
        ShareUtil.assertOnUiThread("SearchListAdapter:add_index_item");
        // index must lie in 0..size, or List.add throws IndexOutOfBoundsException.
        items.add(index, item);
        notifyDataSetChanged();
    }

    public void addItems(List<SearchResultItem> list) {
        ShareUtil.assertOnUiThread("SearchListAdapter:addAll_items");
        items.addAll(list);
        notifyDataSetChanged();
    }

    public void addItemsAt(int index, List<SearchResultItem> list) {
        ShareUtil.assertOnUiThread("SearchListAdapter:addAll_index_items");
        // The whole list is inserted starting at index, which must lie in 0..size; the list is
        // notified only once.
        items.addAll(index, list);
        notifyDataSetChanged();
    }

    /**
     * Returns the position of the first FEED_TYPE_MORE row whose remoteid equals remoteId, or -1
     * if there is none. Unlike getItemViewType, this feedType match is case-sensitive, and this
     * method does not assert the UI thread.
     */
    public int indexOfMoreItem(String remoteId) {
        for (int i = 0; i < items.size(); i++) {
            SearchResultItem item = items.get(i);
            if (item.feedType != null && item.feedType.equals(SearchResultItem.FEED_TYPE_MORE)
                    && item.remoteid != null && item.remoteid.equals(remoteId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the first item that is equal by equals and returns its former index. When the item
     * is absent it returns -1 without notifying, so callers can tell whether anything changed.
     */
    public int removeItem(SearchResultItem item) {
        ShareUtil.assertOnUiThread("SearchListAdapter:remove_item");
        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
            notifyDataSetChanged();
        }
        return index;
    }

    public void removeItemAt(int position) {
        ShareUtil.assertOnUiThread("SearchListAdapter:remove_position");
        // Throws IndexOutOfBoundsException when position is outside the list.
        items.remove(position);
        notifyDataSetChanged();
    }

    public void clearItems() {
        ShareUtil.assertOnUiThread("SearchListAdapter:clear");
        items.clear();
        notifyDataSetChanged();
    }

}
