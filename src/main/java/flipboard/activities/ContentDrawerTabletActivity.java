/*
 * Shows the content drawer on tablets as two panes: a categories list on the left backed by
 * CategoriesAdapter, and on the right either the sections list (sectionsAdapter) or a view placed
 * in fragmentContainer. The handler listener copies each category list into categoriesAdapter on
 * the UI thread and reapplies the current selection, and setSelectedPosition decides what the
 * right pane shows. The selection is seeded from service.contentDrawerState, saved and restored
 * with the instance state, and overridden by the "extra_open_to_category" extra that openCategory
 * sets. Back pops drill-down views or finishes with a slide-out transition, and onDestroy
 * unregisters the listener and releases the notification tabs.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import flipboard.gui.ContentDrawerAdapter;
import flipboard.gui.FLAgeTextView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.gui.board.ProfileView;
import flipboard.gui.notifications.NotificationTabs;
import flipboard.gui.personal.TocView;
import flipboard.model.ConfigFolder;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.app.R;
import flipboard.service.Account;
import flipboard.service.ContentDrawerHandler;
import flipboard.service.FlipboardManager;
import flipboard.service.UserSessionManager;
import flipboard.toolbox.EventListener;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Logger2;
import flipboard.util.ShareUtil;

import java.util.ArrayList;
import java.util.List;

public class ContentDrawerTabletActivity extends ContentDrawerBaseActivity {
    /**
     * Title shown above the right pane, set by setSelectedPosition for each pane it opens.
     */
    FLStaticTextView rightListHeader;
    ListView sectionsList;
    FrameLayout fragmentContainer;
    ContentDrawerAdapter sectionsAdapter;
    ListView categoriesList;
    CategoriesAdapter categoriesAdapter;
    private EventListener<ContentDrawerHandler, ContentDrawerHandler.ContentDrawerEvent, Object> eventListener;
    /**
     * Its container is the right-pane content for category position 2; released in onDestroy.
     */
    private NotificationTabs drawerHelper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bottomSheetEnabled = true;
        setContentView(R.layout.content_drawer_tablet);
        setupDrillDown();
        drawerHelper = new NotificationTabs(this, false);
        rightListHeader = findViewById(R.id.content_drawer_right_list_header);
        sectionsList = findViewById(R.id.content_drawer_sections_list_view);
        sectionsAdapter = new ContentDrawerAdapter(this);
        sectionsList.setAdapter(sectionsAdapter);
        sectionsList.setOnItemClickListener(this);
        fragmentContainer = findViewById(R.id.content_drawer_fragment_container);
        categoriesList = findViewById(R.id.content_drawer_categories_list_view);
        categoriesAdapter = new CategoriesAdapter();
        // Seeded before the listener is registered, so any item update that reaches the listener
        // reapplies this saved position instead of the default 1.
        if (service.contentDrawerState != null) {
            categoriesAdapter.selectedPosition = service.contentDrawerState.getInt("state_selected_category");
        }
        service.getContentDrawerHandler().addListenerAndNotify(eventListener = new EventListener<ContentDrawerHandler, ContentDrawerHandler.ContentDrawerEvent, Object>() {
            @Override
            public void onEvent(ContentDrawerHandler contentDrawerHandler, final ContentDrawerHandler.ContentDrawerEvent event, final Object arg) {
                // All handling is posted to the UI thread because CategoriesAdapter asserts it
                // runs there.
                service.runOnUiThread(new Runnable() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void run() {
                        // Both invalidation events carry the full category list, which replaces
                        // the adapter's items; a null list leaves it empty.
                        if (event == ContentDrawerHandler.ContentDrawerEvent.SECTIONS_INVALIDATED || event == ContentDrawerHandler.ContentDrawerEvent.TOPLEVEL_INVALIDATED) {
                            List<ContentDrawerListItem> items = (List<ContentDrawerListItem>) arg;
                            ShareUtil.assertOnUiThread("CategoriesAdapter:setItems");
                            categoriesAdapter.items.clear();
                            if (items != null) {
                                categoriesAdapter.items.addAll(items);
                            }
                            categoriesAdapter.notifyDataSetChanged();
                            // setSelectedPosition is skipped on an empty list; otherwise it
                            // rebuilds the right pane for the current selection.
                            if (categoriesAdapter.items.size() > 0) {
                                categoriesAdapter.setSelectedPosition(categoriesAdapter.selectedPosition);
                            }
                        } else if (event == ContentDrawerHandler.ContentDrawerEvent.FLIPBOARD_ACCOUNT_UPDATED) {
                            // An account update only redraws rows, which refreshes headers that
                            // show the account name.
                            categoriesAdapter.notifyDataSetChanged();
                        }

                    }
                });
            }
        });
        categoriesList.setAdapter(categoriesAdapter);
        // The adapter is also the click listener for its own list.
        categoriesList.setOnItemClickListener(categoriesAdapter);

        android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag("social_card");
        // When a "social_card" fragment is already present, an empty container is pushed onto the
        // flipper without animation, so the flipper is off its root and onBackPressed will remove
        // that fragment before popping.
        if (fragment != null) {
            ViewGroup fragmentContainer = (ViewGroup) View.inflate(this, R.layout.fragment_container, null);
            drillDownFlipper.setInAnimation(null);
            drillDownFlipper.setOutAnimation(null);

            drillDownFlipper.addView(fragmentContainer);
            drillDownFlipper.showNext();
        }

        restoreDrawerState(savedInstanceState);

        // Extras are applied last, so a requested category overrides the seeded or restored
        // selection.
        applyCategoryExtras(getIntent());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("state_selected_category", categoriesAdapter.selectedPosition);
        outState.putInt("state_selected_category_regular", categoriesAdapter.regularSelectedCategory);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        categoriesAdapter.regularSelectedCategory = savedInstanceState.getInt("state_selected_category_regular");
        // Calling setSelectedPosition rebuilds the right pane for the restored selection, not just
        // the highlight.
        categoriesAdapter.setSelectedPosition(savedInstanceState.getInt("state_selected_category"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3 &&
                resultCode == Activity.RESULT_OK) {
            // After this request returns RESULT_OK the whole top level is reloaded.
            service.getContentDrawerHandler().loadTopLevel();

        }
    }

    @Override
    protected final void onBackNavigation() {
        // Uses the same transition as finishOtherSectionActivities.
        overridePendingTransition(R.anim.stack_push, R.anim.slide_out_to_end);
    }

    @Override
    public boolean onSearchRequested() {
        // Opens tablet search and closes the drawer; returning true consumes the search request.
        startActivity(new Intent(this, SearchTabletActivity.class));
        finishOtherSectionActivities();
        return true;
    }

    @SuppressWarnings("UnusedParameters")
    public void onClickOutside(View ignored) {
        finishOtherSectionActivities();
    }

    @Override
    public final void finishOtherSectionActivities() {
        finish();
        overridePendingTransition(R.anim.stack_push, R.anim.slide_out_to_end);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        applyCategoryExtras(intent);
    }

    private void applyCategoryExtras(Intent intent) {
        Bundle intentExtras = intent.getExtras();
        if (intentExtras != null) {
            String openToCategory = intentExtras.getString("extra_open_to_category");
            String navFrom = intentExtras.getString("extra_nav_from");
            if (openToCategory != null) {
                // Favorites maps to position 1 and notifications to position 2; other values, or
                // no category, change nothing.
                switch (openToCategory) {
                    case "content_drawer_category_favorites":
                        Bundle bundle = new Bundle();
                        bundle.putString("flipboard_nav_from", navFrom);
                        categoriesAdapter.setSelectedPosition(1);
                        break;
                    case "content_drawer_category_notifications":
                        categoriesAdapter.setSelectedPosition(2);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Starts this activity with an optional category; a null category leaves the extra out, and
     * navFrom is always added even when null.
     */
    public static void openCategory(Activity activity, String openToCategory, String navFrom) {
        Intent intent = new Intent(activity, ContentDrawerTabletActivity.class);
        if (openToCategory != null) {
            intent.putExtra("extra_open_to_category", openToCategory);
        }
        intent.putExtra("extra_nav_from", navFrom);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_from_end, -1);
    }

    @Override
    public void onBackPressed() {
        // At the root back closes the drawer; otherwise the "social_card" fragment, if present, is
        // removed before one view is popped.
        if (drillDownFlipper.isAtRoot()) {
            finishOtherSectionActivities();
        } else {
            android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag("social_card");
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
            drillDownFlipper.popView();
        }
    }

    @Override
    protected void onDestroy() {
        if (eventListener != null) {
            service.getContentDrawerHandler().removeListener(eventListener);
        }
        // The notification tabs are released after the listener is removed.
        drawerHelper.release();
        super.onDestroy();
    }

    /**
     * Supplies the left-column rows and handles their clicks; items, selectedPosition and the
     * right pane all change on the UI thread.
     */
    final class CategoriesAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        final List<ContentDrawerListItem> items = new ArrayList<>();
        /**
         * Starts at 1, the pane that shows a ProfileView and the position favorites maps to.
         */
        int selectedPosition = 1;
        /**
         * Only saved and restored with the instance state in this class.
         */
        int regularSelectedCategory;

        @Override
        public final Object getItem(int i) {
            return getItemAt(i);
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        private ContentDrawerListItem getItemAt(int i) {
            return items.get(i);
        }

        private String getTitleAt(int i) {
            return getItemAt(i).getTitle();
        }

        @Override
        public final long getItemId(int i) {
            return i;
        }

        @Override
        public final int getViewTypeCount() {
            // Header rows (item type 1) and category rows use separate recycled views, so getView
            // can cast convertView's tag by type.
            return 2;
        }

        @Override
        public final int getItemViewType(int position) {
            return getItemAt(position).getItemType() == 1 ? 1 : 0;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == 1) {
                HeaderHolder headerHolder;
                if (convertView == null) {
                    convertView = View.inflate(ContentDrawerTabletActivity.this, R.layout.content_drawer_cat_row_header, null);
                    headerHolder = new HeaderHolder();
                    headerHolder.title = convertView.findViewById(R.id.title);
                    convertView.setTag(headerHolder);
                } else {
                    headerHolder = (HeaderHolder) convertView.getTag();
                }
                ContentDrawerListItem listItem = getItemAt(position);
                ContentDrawerListItemHeader header = (ContentDrawerListItemHeader) listItem;

                String titleText;
                UserSessionManager userSession = FlipboardManager.getInstance().getUser();
                // A header whose category equals add_more_favorites_title, ignoring case, shows
                // the user's flipboard account name, or the screen name when the name is empty,
                // but only if the user has a flipboard account.
                if (!userSession.hasNoFlipboardAccount() && header.category != null && header.category.equalsIgnoreCase(getResources().getString(R.string.add_more_favorites_title))) {
                    Account flipboardAccount = userSession.getAccountForService("flipboard");
                    titleText = flipboardAccount.getName();
                    if (TextUtils.isEmpty(titleText)) {
                        titleText = flipboardAccount.userInfo.getScreenname();
                    }
                } else {
                    titleText = listItem.getTitle();
                }
                // Header text is upper-cased; a null title becomes an empty string.
                headerHolder.title.setText(titleText != null ? titleText.toUpperCase() : "");
            } else {
                CategoryRowHolder holder;
                if (convertView == null) {
                    convertView = View.inflate(ContentDrawerTabletActivity.this, R.layout.content_drawer_cat_row, null);
                    holder = new CategoryRowHolder();
                    holder.text = convertView.findViewById(R.id.content_drawer_cat_row_text);
                    holder.dividerRight = convertView.findViewById(R.id.content_drawer_cat_row_divider_right);
                    holder.dividerBottom1 = convertView.findViewById(R.id.content_drawer_cat_row_divider_bottom1);
                    holder.dividerBottom2 = convertView.findViewById(R.id.content_drawer_cat_row_divider_bottom2);
                    convertView.setTag(holder);
                } else {
                    holder = (CategoryRowHolder) convertView.getTag();
                }
                holder.text.setText(getTitleAt(position));
                // Unselected rows show the right divider; the row just above the selection hides
                // its bottom dividers, e.g. with selectedPosition 3 only row 2 hides them.
                if (position != selectedPosition) {
                    holder.dividerRight.setVisibility(View.VISIBLE);
                    if (position == selectedPosition - 1) {
                        holder.dividerBottom1.setVisibility(View.INVISIBLE);
                        holder.dividerBottom2.setVisibility(View.INVISIBLE);
                    } else {
                        holder.dividerBottom1.setVisibility(View.VISIBLE);
                        holder.dividerBottom2.setVisibility(View.VISIBLE);
                    }
                    convertView.setBackground(null);
                    holder.text.setTextColor(android.support.v4.content.ContextCompat.getColor(ContentDrawerTabletActivity.this,
                            R.color.true_black));
                    holder.text.setShadowLayer(0.01f, 0, 2.0f, Color.argb(102, 255, 255, 255));
                } else {
                    holder.dividerRight.setVisibility(View.GONE);
                    holder.dividerBottom1.setVisibility(View.INVISIBLE);
                    holder.dividerBottom2.setVisibility(View.INVISIBLE);
                    convertView.setBackgroundResource(R.drawable.content_drawer_cat_selected);
                    holder.text.setTextColor(0xFFFFFFFF);
                    holder.text.setShadowLayer(0.01f, 0, -2.0f, Color.argb(102, 0, 0, 0));
                }
            }
            return convertView;
        }

        @Override
        public final boolean isEnabled(int position) {
            // Headers cannot be clicked.
            return getItemViewType(position) != 1;
        }

        /**
         * Hides the sections list and makes the given view the container's only child.
         */
        private void showInContainer(View view) {
            sectionsList.setVisibility(View.GONE);
            fragmentContainer.removeAllViews();
            fragmentContainer.addView(view);
            fragmentContainer.setVisibility(View.VISIBLE);
        }

        @SuppressWarnings("deprecation")
        public final void setSelectedPosition(int position) {
            ShareUtil.assertOnUiThread("ContentDrawerTabletActivity:setSelectedPosition");
            Logger2.main.debug("setSelectedPostion with %s", position);
            selectedPosition = position;
            notifyDataSetChanged();
            if (getCount() > position) {
                ContentDrawerListItem listItem = getItemAt(position);
                // The sections adapter gets the item's children for every in-range position,
                // before the pane is chosen.
                sectionsAdapter.setItems(listItem.getChildren());
                boolean isHeader = listItem.getItemType() == 1;
                boolean isFolder = position > 2;
                boolean isDiscoverMore = getString(R.string.content_guide_discover_more_master_section_title).equals(listItem.getTitle());
                // Positions 1 to 3 open fixed panes: a new ProfileView, the notification tabs,
                // then a TocView plus a toc enter usage event of type "all".
                if (position == 1) {
                    rightListHeader.setText(getTitleAt(position));
                    ProfileView profileView = new ProfileView(ContentDrawerTabletActivity.this);
                    showInContainer(profileView);
                } else if (position == 2) {
                    rightListHeader.setText(getTitleAt(position));
                    showInContainer(drawerHelper.container);
                } else if (position == 3) {
                    rightListHeader.setText(getTitleAt(position));
                    showInContainer(new TocView(ContentDrawerTabletActivity.this, false).contentView);
                    UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc)
                            .set(UsageEvent.CommonEventData.type, "all");
                    usageEvent.submit();
                } else if (isFolder && !isHeader && !isDiscoverMore) {
                    fragmentContainer.setVisibility(View.GONE);
                    String folderTitle = null;
                    // Folders of type 3 use their categoryTitle as the header, falling back to the
                    // row title when it is null.
                    if (listItem.getItemType() == 3) {
                        folderTitle = ((ConfigFolder) listItem).categoryTitle;
                    }
                    if (folderTitle == null) {
                        folderTitle = getTitleAt(position);
                    }
                    rightListHeader.setText(folderTitle);
                    sectionsList.setVisibility(View.VISIBLE);
                    sectionsList.setClickable(true);
                }
            }
            // Posted so it runs after this update; the categories list scrolls only when the
            // selection is outside its visible range, and any carousel in the sections list starts
            // auto-scrolling with 2000L.
            service.post(new Runnable() {
                @Override
                public void run() {
                    if (selectedPosition < categoriesList.getFirstVisiblePosition() ||
                            selectedPosition > categoriesList.getLastVisiblePosition()) {
                        categoriesList.setSelection(selectedPosition);
                    }
                    if (sectionsAdapter.carouselView != null) {
                        sectionsAdapter.carouselView.startAutoScroll(2000L);
                    }
                }
            });
        }

        @Override
        public final void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
            // Clicking the current selection does nothing; otherwise the selection changes right
            // away, and the posted scroll of the sections list back to its top runs after that.
            if (position != selectedPosition) {
                sectionsList.post(new Runnable() {
                    @Override
                    public void run() {
                        sectionsList.setSelection(0);
                    }
                });
                setSelectedPosition(position);
            }
        }
    }

    /**
     * Cached in a header row's tag so recycled views skip findViewById.
     */
    public static final class HeaderHolder {
        FLAgeTextView title;
    }

    /**
     * Cached in a category row's tag; the three dividers are toggled by selection in getView.
     */
    public static final class CategoryRowHolder {
        public FLTextView text;
        public View dividerRight;
        public View dividerBottom1;
        public View dividerBottom2;
    }
}
