/*
 * A debug browser for the raw JSON behind the user's sections and feed items. onCreate reads the
 * sectionId, feedItemId and displayType extras, looks up the section on the current user, and
 * branches on the mode: TOP lists the views that apply, ALL_SECTIONS lists every section, SECTION
 * lists a section's items, and ITEM pretty-prints one item or the section as text with search
 * highlighting. Each tap in a list starts a new instance of this activity with new extras, so
 * moving deeper stacks instances. The adapter and section-listener fields set during onCreate are
 * used again in onResume and onDestroy.
 */
package flipboard.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.gui.FLAgeTextView;
import flipboard.gui.FLMediaView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;
import flipboard.toolbox.EventListener;
import flipboard.toolbox.StringUtil;
import flipboard.util.ImageLoader;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

public class JsonExplorerActivity extends FlipboardActivity2 {
    /**
     * Holds the list adapter set by ALL_SECTIONS or by showFeedItems, so onResume can redraw it.
     * It stays null in TOP mode, which uses a local adapter, and in ITEM text mode.
     */
    private JsonExplorerActivity.ItemAdapter adapter;
    private ListView listView;
    /**
     * Set only in SECTION mode when the section has no items yet. onDestroy removes it from the
     * section.
     */
    private EventListener<Section, Section.SectionMessage, Object> sectionListener;
    /**
     * Mode read from the intent. It falls back to TOP when the extra is missing.
     */
    private JsonExplorerActivity.DisplayType displayType;
    private FLToolbar toolbar;

    TextView jsonView;
    ProgressBar loadingView;
    String sectionId;
    String feedItemId;
    Section section;
    /**
     * Item found in the section by feedItemId. When findItemById returns null, ITEM mode shows the
     * section's own JSON and TOP mode leaves out its ITEM row.
     */
    FeedItem feedItem2;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the activity is already finishing after the superclass call, none of the UI is built.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.json_explorer_layout);
        listView = (ListView) findViewById(R.id.debug_listview);
        jsonView = (TextView) findViewById(R.id.json);
        loadingView = (ProgressBar) findViewById(R.id.loading);
        toolbar = (FLToolbar) findViewById(R.id.toolbar);
        SearchView searchView = (SearchView) findViewById(R.id.debug_json_search);
        setToolbar(toolbar);
        toolbar.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public final boolean onMenuItemClick(MenuItem item) {
                boolean retValue = false;
                // Only the share item is handled. It sends the text view's current content as
                // plain text; toString drops any highlight spans. Returning false for any other
                // item leaves it unhandled here.
                if(item.getItemId() == R.id.debug_json_menu_share) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, jsonView.getText().toString());
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                    retValue = true;
                }
                return retValue;
            }
        });

        Intent intent = getIntent();
        sectionId = intent.getStringExtra("sectionId");
        feedItemId = intent.getStringExtra("feedItemId");

        // Every mode below needs this lookup to succeed. If it returns null, the else branch at
        // the end finishes the activity without showing anything.
        section = FlipboardManager.getInstance().getUser().findSection(sectionId);

        if (section != null) {
            feedItem2 = section.findItemById(feedItemId);

            displayType = (DisplayType) intent.getSerializableExtra("displayType");
            if (displayType == null) {
                displayType = DisplayType.TOP;
            }

            switch (displayType) {
                case ITEM:
                    if (feedItem2 != null) {
                        // A group item has child items, so it is shown as a clickable list, the
                        // same way a section is, rather than as text.
                        if (feedItem2.isGroup()) {
                            showFeedItems(feedItem2.getItems(), feedItem2.getTitle());
                        } else {
                            // Text mode hides the list and shows the spinner until loadJson posts
                            // its result. It also turns off the base class's back-gesture flag.
                            listView.setVisibility(View.GONE);
                            backGestureEnabled = false;
                            loadingView.setVisibility(View.VISIBLE);
                            loadJson(feedItem2);

                            // update toolbar title
                            if (feedItem2.getTitle() != null && feedItem2.getTitle().length() != 0) {
                                toolbar.setTitle(feedItem2.getTitle());
                            } else {
                                toolbar.setTitle("~ No Title Found ~");
                            }

                            // update toolbar search listener
                            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                                public boolean onQueryTextSubmit(String query) { return false; }
                                @Override
                                public boolean onQueryTextChange(String query) {
                                    if (!TextUtils.isEmpty(query)) {
                                        if (query.length() >= 3) {
                                            jsonView.setText(
                                                    highlightMatches(query, jsonView.getText().toString()));
                                        }
                                    }
                                    return false;
                                }
                            });

                            setToolbar(toolbar);
                        }
                    } else {
                        // No item matched feedItemId, so the section's tocSection is
                        // pretty-printed instead, under the section's title.
                        listView.setVisibility(View.GONE);
                        backGestureEnabled = false;
                        loadingView.setVisibility(View.VISIBLE);
                        loadJson(section.tocSection);
                        toolbar.setTitle(section.getDisplayTitle());
                    }
                    break;
                case SECTION:
                    // The header button relaunches in ITEM mode with a null feedItemId for this
                    // section. When no item matches, that path shows the section's JSON.
                    Button button = new Button(this);
                    button.setText("Section JSON");
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(createIntent(DisplayType.ITEM, sectionId, null));
                        }
                    });
                    listView.addHeaderView(button);

                    List<FeedItem> list = section.getItems();
                    // With nothing loaded yet, the list waits for the section's END_UPDATE message
                    // and then builds on the UI thread. Other messages are ignored. The observer
                    // is attached before the refresh is requested, so the end event cannot arrive
                    // before anyone is listening.
                    if (list.size() == 0) {
                        loadingView.setVisibility(View.VISIBLE);
                        sectionListener = new EventListener() {
                            @Override
                            public final void onEvent(Object source, Object evt, final Object arg) {
                                if ((Section.SectionMessage)evt == Section.SectionMessage.END_UPDATE) {
                                    FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadingView.setVisibility(View.GONE);
                                            showFeedItems(section.getItems(), section.getDisplayTitle());
                                        }
                                    });
                                }
                            }
                        };
                        section.addObserver(sectionListener);
                        SectionUpdater.refreshSectionIfStale(section, true);
                    } else {
                        showFeedItems(list, section.getDisplayTitle());
                    }
                    break;
                case ALL_SECTIONS:
                    toolbar.setTitle("JSON Explorer");
                    // The adapter is built directly on the user's sections list. onResume redraws
                    // it, so the item counts SectionAdapter shows are current after coming back
                    // from a section.
                    List<Section> sections = FlipboardManager.getInstance().getUser().sections;
                    adapter = new SectionAdapter(sections);
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Intent intent = new Intent(JsonExplorerActivity.this, JsonExplorerActivity.class);
                            Section section = (Section) parent.getItemAtPosition(position);
                            // The section's tocSection remote id is passed as sectionId. The new
                            // instance resolves it again with findSection.
                            intent.putExtra("sectionId", section.tocSection.getRemoteid());
                            intent.putExtra("displayType", DisplayType.SECTION);
                            startActivity(intent);
                        }
                    });
                    break;
                // TOP mode builds a menu of the views that apply. ITEM appears only when an item
                // was found, SECTION when a section exists, and ALL_SECTIONS always. For example,
                // when opened with only a sectionId that resolves, the menu shows SECTION and
                // ALL_SECTIONS.
                default:
                    if (feedItem2 == null && section == null) {
                        startActivity(createIntent(DisplayType.ALL_SECTIONS, null, null));
                    } else {
                        toolbar.setTitle("JSON Explorer");
                        ArrayList<DisplayType> displayTypes = new ArrayList<DisplayType>();
                        if (feedItem2 != null) {
                            displayTypes.add(DisplayType.ITEM);
                        }
                        if (section != null) {
                            displayTypes.add(DisplayType.SECTION);
                        }
                        displayTypes.add(DisplayType.ALL_SECTIONS);
                        final DisplayTypeAdapter displayTypeAdapter = new DisplayTypeAdapter(displayTypes);
                        listView.setAdapter(displayTypeAdapter);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                DisplayType displayType = displayTypeAdapter.getItem(position);
                                // The chosen mode is relaunched with the same two ids, so the new
                                // instance resolves the same section and item.
                                startActivity(createIntent(displayType, sectionId, feedItemId));
                            }
                        });
                    }
                    break;
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only ALL_SECTIONS is refreshed. Its rows show how many items each section has loaded,
        // and that can change while a deeper instance is on top.
        if (displayType == DisplayType.ALL_SECTIONS && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the observer added in SECTION mode, so later section events no longer run this
        // activity's callback.
        if (sectionListener != null && section != null) {
            section.removeObserver(sectionListener);
        }
    }

    /**
     * Builds a relaunch of this activity with the given mode and ids. A null id is stored as a
     * null extra and reads back as null in onCreate.
     */
    public final Intent createIntent(DisplayType displayType, String sectionId, String feedItemId) {
        Intent intent  = new Intent(this, JsonExplorerActivity.class);
        intent.putExtra("sectionId", sectionId);
        intent.putExtra("feedItemId", feedItemId);
        intent.putExtra("displayType", displayType);
        return intent;
    }

    @Override
    protected final void updateOrientation() {
        // Uses the user's preferred orientation for this screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * Converting the item or section with toString and pretty-printing it run on a background
     * thread. Only the view updates are posted back to the UI thread. If prettyPrint returns null,
     * a fallback message is shown and the spinner is still hidden.
     */
    private void loadJson(final Object item) {
        FlipboardManager.getInstance();
        FlipboardManager.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                final String json = StringUtil.prettyPrint(item.toString());
                FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        jsonView.setText(json == null ? "Could not load JSON" : json);
                        loadingView.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Replaces the list adapter with the given items; ItemAdapter turns a null list into an empty
     * one. Each tap opens that item in ITEM mode under the same sectionId. This is called from
     * SECTION mode, from the group-item case and from the END_UPDATE callback.
     */
    final void showFeedItems(List<FeedItem> list, String title) {
        toolbar.setTitle(title);
        adapter = new FeedItemAdapter(list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(JsonExplorerActivity.this, JsonExplorerActivity.class);
                intent.putExtra("sectionId", sectionId);
                FeedItem feedItem = (FeedItem) parent.getItemAtPosition(position);
                intent.putExtra("feedItemId", feedItem.getId());
                intent.putExtra("displayType", DisplayType.ITEM);
                startActivity(intent);
            }
        });
    }

    /**
     * Searches a copy of the text that is lowercased and has its accents removed. NFD splits
     * accented letters into a base letter plus combining marks, and the marks are deleted. Each
     * match position gets a yellow background span on a SpannableString of the original text.
     * Example: query "cafe" in "Café Cafe" becomes a search of "cafe cafe", matches at 0 and 5,
     * and highlights 0–4 and 5–9. When nothing matches, the original string is returned unchanged.
     */
    public static CharSequence highlightMatches(String query, String json) {
        CharSequence finalText = json;
        String normalizedText = Normalizer.normalize(json, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();

        int start = normalizedText.indexOf(query);
        if (start >= 0) {
            Spannable spannable = new SpannableString(json);
            while (start >= 0) {
                // Match indexes come from the normalized copy, whose length can differ from the
                // original, so both ends are clamped to stay inside the spannable.
                int spanStart = Math.min(start, json.length());
                int spanEnd = Math.min(start + query.length(), json.length());
                spannable.setSpan(new BackgroundColorSpan(Color.YELLOW),
                        spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Searching again from the end of the match in the normalized text means matches
                // never overlap, and each search starts later, so the loop ends.
                start = normalizedText.indexOf(query, start + query.length());
            }
            finalText = spannable;
        }
        return finalText;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.debug_json_options, menu);
        // Returning true shows the inflated menu, including the share item handled in onCreate.
        return true;
    }

    /**
     * Base adapter backed by a list. A null list becomes an empty one, each item's id is its
     * position, and subclasses supply the row views.
     */
    private static class ItemAdapter<E> extends BaseAdapter {

        List<E> items;

        public ItemAdapter(List<E> newItems) {
            items = newItems;
            if (items == null) {
                items = new ArrayList<E>();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public E getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }
    }

    /**
     * Rows reuse recycled views through a ViewHolder kept in the view's tag, so findViewById runs
     * only when a row is first inflated.
     */
    private final class SectionAdapter extends ItemAdapter<Section> {

        public SectionAdapter(List<Section> newItems) {
            super(newItems);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.debug_item_row, null);
                viewHolder = new ViewHolder();
                viewHolder.imageView = (FLMediaView) convertView.findViewById(R.id.debug_item_row_image);
                viewHolder.titleView = (FLAgeTextView) convertView.findViewById(R.id.debug_item_row_title);
                viewHolder.subtextView = (FLAgeTextView) convertView.findViewById(R.id.debug_item_row_subtext);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Section section = items.get(position);
            FeedItem tocItem = section.tocItem;
            // The row image comes from the section's tocItem when it has one, otherwise from the
            // tocSection's image URL.
            if (tocItem != null) {
                ImageLoader.newRequest(JsonExplorerActivity.this).load(tocItem.getAvailableImage()).into(viewHolder.imageView);
            } else {
                ImageLoader.newRequest(JsonExplorerActivity.this).load(section.tocSection.getImageUrl()).into(viewHolder.imageView);
            }
            viewHolder.titleView.setText(section.getDisplayTitle());
            int sectionItems = section.getItems().size();
            // A section with zero items shows a prompt, because opening it in SECTION mode asks
            // for a refresh.
            if (sectionItems == 0) {
                viewHolder.subtextView.setText("Select to fetch new items");
            } else {
                viewHolder.subtextView.setText(sectionItems + " items loaded");
            }

            return convertView;
        }
    }

    private final class FeedItemAdapter extends ItemAdapter<FeedItem> {

        public FeedItemAdapter(List<FeedItem> newItems) {
            super(newItems);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.debug_item_row, null);
                viewHolder = new ViewHolder();
                viewHolder.imageView = (FLMediaView) convertView.findViewById(R.id.debug_item_row_image);
                viewHolder.titleView = (FLAgeTextView) convertView.findViewById(R.id.debug_item_row_title);
                viewHolder.subtextView = (FLAgeTextView) convertView.findViewById(R.id.debug_item_row_subtext);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            FeedItem item = items.get(position);
            ImageLoader.newRequest(JsonExplorerActivity.this).load(item.getAvailableImage()).into(viewHolder.imageView);
            viewHolder.titleView.setText(item.getTitle());
            // The creation time is scaled by 1000 to milliseconds for DateUtils. It is widened to
            // long first, so the product cannot overflow int. For example, 1500000000 becomes
            // 1500000000000.
            final long lastModifiedTime = ((long) item.getDateCreated()) * 1000;
            // Flags 0 give the date part, and FORMAT_SHOW_TIME gives the time, which are joined
            // into one line.
            String date = DateUtils.formatDateTime(JsonExplorerActivity.this, lastModifiedTime, 0);
            String time = DateUtils.formatDateTime(JsonExplorerActivity.this, lastModifiedTime, DateUtils.FORMAT_SHOW_TIME);
            viewHolder.subtextView.setText("created " + date + " at " + time);

            return convertView;
        }
    }

    private final class DisplayTypeAdapter extends ItemAdapter<JsonExplorerActivity.DisplayType> {

        public DisplayTypeAdapter(List<JsonExplorerActivity.DisplayType> newItems) {
            super(newItems);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.debug_item_row, null);
                viewHolder = new ViewHolder();
                viewHolder.imageView = (FLMediaView) convertView.findViewById(R.id.debug_item_row_image);
                viewHolder.titleView = (FLAgeTextView) convertView.findViewById(R.id.debug_item_row_title);
                viewHolder.subtextView = (FLAgeTextView) convertView.findViewById(R.id.debug_item_row_subtext);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Each row describes one mode using the activity's section and feedItem2 fields. An
            // ITEM row is added only when feedItem2 is non-null, and a SECTION row only when
            // section is.
            DisplayType displayType = getItem(position);
            switch (displayType) {
                case SECTION:
                    FeedItem tocItem = section.tocItem;
                    if (tocItem != null) {
                        Image imageToLoad = tocItem.getAvailableImage();
                        if (imageToLoad != null) {
                            ImageLoader.newRequest(JsonExplorerActivity.this).load(imageToLoad).into(viewHolder.imageView);
                        }
                    } else if (section.tocSection.getImageUrl() != null) {
                        ImageLoader.newRequest(JsonExplorerActivity.this).load(section.tocSection.getImageUrl()).into(viewHolder.imageView);
                    }
                    viewHolder.titleView.setText(section.getDisplayTitle());
                    viewHolder.subtextView.setText(section.getItems().size() + " items loaded");

                    break;
                case ALL_SECTIONS:
                    viewHolder.titleView.setText("All Sections");
                    // The count is read at bind time from the user's current sections list.
                    int numberOfSections = FlipboardManager.getInstance().getUser().sections.size();
                    viewHolder.subtextView.setText(numberOfSections + " Sections");
                    viewHolder.imageView.setImageResource(R.drawable.fl_app_icon);
                    break;
                case ITEM:
                    Image feedItemImage = feedItem2.getAvailableImage();
                    if (feedItemImage != null) {
                        ImageLoader.newRequest(JsonExplorerActivity.this).load(feedItemImage).into(viewHolder.imageView);
                    }
                    viewHolder.titleView.setText(feedItem2.getTitle());
                    final long lastModifiedTime = ((long) feedItem2.getDateCreated()) * 1000;
                    String date = DateUtils.formatDateTime(JsonExplorerActivity.this, lastModifiedTime, 0);
                    String time = DateUtils.formatDateTime(JsonExplorerActivity.this, lastModifiedTime, DateUtils.FORMAT_SHOW_TIME);
                    viewHolder.subtextView.setText("created " + date + " at " + time);
                    break;
            }
            return convertView;
        }
    }

    @Override
    public final String getScreenName() {
        return "json_explorer";
    }

    /**
     * Passed through the displayType extra, since enums are Serializable, and read back with
     * getSerializableExtra.
     */
    public enum DisplayType {
        ITEM,
        SECTION,
        ALL_SECTIONS,
        TOP
    }

    /**
     * Row views cached by all three adapters and stored as each row's tag.
     */
    static final class ViewHolder {
        FLMediaView imageView;
        FLAgeTextView titleView;
        FLAgeTextView subtextView;
    }
}
