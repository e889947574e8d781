/*
 * Shows the content drawer on phones as a stack of drawer views in drillDownFlipper, with the
 * top-level list in drawerView. onCreate loads the layout, restores any saved drawer state and
 * reads the intent extras. It then registers a handler listener that refreshes the lists on the UI
 * thread when the handler reports invalidations, and reloads the top level on SECTIONS_RESET.
 * selectionPath, taken from the "selection_path" extra, lets updateTopLevel open a matching folder
 * automatically. An opened sub-drawer is saved into the Bundle plus
 * FlipboardManager.savedDrawerItems and rebuilt in onRestoreInstanceState; onDestroy unregisters
 * the listener.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import flipboard.gui.ContentDrawerView;
import flipboard.gui.FLStaticTextView;
import flipboard.model.ConfigFolder;
import flipboard.model.ConfigSection;
import flipboard.model.ContentDrawerListItem;
import flipboard.app.R;
import flipboard.service.Account;
import flipboard.service.ContentDrawerHandler;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.EventListener;

import java.util.List;

public class ContentDrawerPhoneActivity extends ContentDrawerBaseActivity {
    /**
     * Kept so onDestroy can remove exactly the instance registered in onCreate; it stays null when
     * onCreate returns early.
     */
    private EventListener<ContentDrawerHandler, ContentDrawerHandler.ContentDrawerEvent, Object> eventListener;
    private ContentDrawerView drawerView;
    /**
     * remoteid of a top-level folder to open once items arrive; null means no automatic
     * drill-down.
     */
    private String selectionPath;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_drawer);
        setupDrillDown();
        // Checked after setupDrillDown; returning here skips the view lookup and the listener
        // registration, and onDestroy then skips removal because eventListener is still null.
        if (isFinishing()) {
            return;
        }

        drawerView = (ContentDrawerView) findViewById(R.id.fl_menu_layout);

        // drawerView must be assigned first because applyIntentExtras writes
        // drawerView.adapter.showOnlyFolders.
        restoreDrawerState(savedInstanceState);
        applyIntentExtras(getIntent());
        // The listener is stored in the field in the same expression so it can be removed later.
        service.getContentDrawerHandler().addListenerAndNotify(eventListener = new EventListener<ContentDrawerHandler, ContentDrawerHandler.ContentDrawerEvent, Object>() {
            @Override
            public void onEvent(ContentDrawerHandler contentDrawerHandler, ContentDrawerHandler.ContentDrawerEvent event, final Object arg) {
                switch (event) {
                case TOPLEVEL_INVALIDATED: {
                    service.runOnUiThread(new Runnable() {
                        @Override
                        @SuppressWarnings("unchecked")
                        public void run() {
                            // Drops every drill-down view above the root before refilling, e.g.
                            // with 3 children removeViews(1, 2) leaves only child 0, so no
                            // sub-drawer keeps stale items.
                            if (drillDownFlipper.getChildCount() > 1) {
                                drillDownFlipper.removeViews(1, drillDownFlipper.getChildCount() - 1);
                                drillDownFlipper.invalidate();
                            }
                            updateTopLevel((List<ContentDrawerListItem>) arg);
                        }
                    });
                    break;
                }
                case SECTIONS_INVALIDATED: {
                    // Needs at least one flipper child and a ConfigFolder argument; any other
                    // argument is ignored for this event.
                    if (drillDownFlipper.getChildCount() > 0 && arg instanceof ConfigFolder) {
                        service.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ConfigFolder folder = (ConfigFolder) arg;
                                // Only the topmost, most recently pushed drawer view is refreshed.
                                final ContentDrawerView drawerView = (ContentDrawerView) drillDownFlipper.getChildAt(drillDownFlipper.getChildCount() - 1);
                                if (drawerView.serviceId == null) {
                                    log.error("SECTIONS_INVALIDATED: serviceId is null, can't find correct folder");
                                    return;
                                }
                                // Matches only folders without a sectionListEndpoint whose
                                // remoteid equals the view's pageKey; the first child section
                                // whose service equals the view's serviceId supplies the new
                                // items.
                                if (folder.sectionListEndpoint == null && folder.remoteid.equals(drawerView.pageKey)) {
                                    if (folder.getChildren() != null) {
                                        for (int index = 0; index < folder.getChildren().size(); index++) {
                                            ConfigSection configSection = (ConfigSection) folder.getChildren().get(index);
                                            if (configSection.getService() != null && configSection.getService().equals(drawerView.serviceId)) {
                                                drawerView.setItems(configSection.getChildren());
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                    break;
                }
                case SECTIONS_RESET: {
                    // A reset does not touch the views directly; it only asks the handler to load
                    // the top level again.
                    service.getContentDrawerHandler().loadTopLevel();
                    break;
                }
                case FLIPBOARD_ACCOUNT_LOGGED_IN: {
                    ContentDrawerHandler.log.debug("ContentDrawerActivity received FLIPBOARD_ACCOUNT_LOGGED_IN");
                    break;
                }
                default:
                    break;
                }
            }
        });
    }

    /**
     * Replaces the top-level items and opens the folder matching the pending selection path.
     */
    void updateTopLevel(List<ContentDrawerListItem> items) {
        // The account is looked up only for the debug log.
        Account flipboardAccount = service.getUser().getAccountForService("flipboard");
        log.debug("updateTopLevel flipboardAccount is %s", flipboardAccount);
        drawerView.adapter.setItems(items);
        // The click listener is set again on every refresh.
        drawerView.listView.setOnItemClickListener(this);
        // Opens the first ConfigFolder whose remoteid equals selectionPath, without clearing
        // selectionPath, so onBackPressed still sees it.
        if (items != null && selectionPath != null) {
            for (ContentDrawerListItem item : items) {
                if (item instanceof ConfigFolder) {
                    ConfigFolder folder = (ConfigFolder) item;
                    if (selectionPath.equals(folder.remoteid)) {
                        addDrawerView(item, false);
                        return;
                    }
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        applyIntentExtras(intent);
    }

    /**
     * With no extras at all, both showOnlyFolders and selectionPath keep their values; extras
     * without "selection_path" clear selectionPath. showOnlyFolders is only ever switched on here.
     */
    private void applyIntentExtras(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.getBoolean("opened_from_discovery", false)) {
                drawerView.adapter.showOnlyFolders = true;
            }

            if (extras.containsKey("selection_path")) {
                selectionPath = extras.getString("selection_path");
            } else {
                selectionPath = null;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves state only when drilled into a ContentDrawerView; at the root nothing extra is
        // written, and onRestoreInstanceState treats "state_title" as the marker.
        if (!drillDownFlipper.isAtRoot() && drillDownFlipper.getCurrentView() instanceof ContentDrawerView) {
            ContentDrawerView drawerView = ((ContentDrawerView) drillDownFlipper.getCurrentView());
            outState.putString("state_title", drawerView.title);
            outState.putString("state_description", drawerView.subtitle);
            outState.putBoolean("state_has_content", drawerView.hasContent);
            // The no-content text is saved only when the view has no content, matching the branch
            // that restores it.
            if (!drawerView.hasContent) {
                FLStaticTextView noContentTextView = (FLStaticTextView) drawerView.findViewById(R.id.no_content_description);
                outState.putString("state_no_content_text", noContentTextView.getText().toString());
            }
            outState.putString("state_service", drawerView.serviceId);
            // When pageKey is null the key is omitted, so the restore reads null back.
            if (drawerView.pageKey != null) {
                outState.putString("state_pagekey", drawerView.pageKey);
            }
            // The item list is not put into the Bundle; it is parked on the FlipboardManager
            // singleton and read back on restore.
            FlipboardManager.getInstance().savedDrawerItems = drawerView.adapter.items;
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Rebuilds the saved sub-drawer from a freshly inflated view, only when a title was saved.
        if (savedInstanceState.containsKey("state_title")) {
            final ContentDrawerView drawerView = (ContentDrawerView) View.inflate(this, R.layout.content_drawer_menu, null);
            drawerView.setTitle(savedInstanceState.getString("state_title"), savedInstanceState.getString("state_description"));
            drawerView.listView.setOnItemClickListener(this);
            FlipboardManager flipboardManager = FlipboardManager.getInstance();
            // Unchecked cast of the items parked by onSaveInstanceState.
            drawerView.setItems((List<ContentDrawerListItem>) flipboardManager.savedDrawerItems);
            drawerView.setServiceId(savedInstanceState.getString("state_service"));
            drawerView.setPageKey(savedInstanceState.getString("state_pagekey"));
            drawerView.setHasContent(savedInstanceState.getBoolean("state_has_content"));
            if (!drawerView.hasContent) {
                FLStaticTextView noContentTextView = (FLStaticTextView) drawerView.findViewById(R.id.no_content_description);
                noContentTextView.setText(savedInstanceState.getString("state_no_content_text"));
                drawerView.findViewById(R.id.no_content).setVisibility(View.VISIBLE);
                drawerView.findViewById(R.id.empty_container).setVisibility(View.GONE);
            }
            // The rebuilt view becomes the flipper's only child before showNext.
            drillDownFlipper.removeAllViews();
            drillDownFlipper.addView(drawerView);
            // set these to null so that the animation doesn't happen.
            drillDownFlipper.setInAnimation(null);
            drillDownFlipper.setOutAnimation(null);
            drillDownFlipper.showNext();
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For this request/result pair, refills flipper child 1 from the first handler item of
        // type 3 whose ConfigFolder is in group "featured"; the cast relies on type 3 items being
        // ConfigFolder.
        if (requestCode == 3 &&
                resultCode == 1) {
            ContentDrawerView drawerView = (ContentDrawerView) drillDownFlipper.getChildAt(1);
            for (ContentDrawerListItem item : FlipboardManager.getInstance().getContentDrawerHandler().items) {
                if (item.getItemType() == 3 && ((ConfigFolder) item).isGroup("featured")) {
                    drawerView.adapter.setItems(item.getChildren());
                    drawerView.setTitle(item.getTitle(), item.getTitleSuffix());
                    break;
                }
            }
        }
    }

    @Override
    public final void finishOtherSectionActivities() {
        finish();
    }


    @Override
    public void onBackPressed() {
        // With a pending selectionPath, back clears it and, since handled stays false, still
        // finishes; drilled in, it pops one view and stays; at the root it finishes.
        boolean handled = false;
        if (selectionPath != null) {
            selectionPath = null;
        } else if (!drillDownFlipper.isAtRoot() && drillDownFlipper.getChildCount() > 0) {
            drillDownFlipper.popView();
            handled = true;
        }

        if (!handled) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate returned before registering.
        if (eventListener != null) {
            service.getContentDrawerHandler().removeListener(eventListener);
        }
        super.onDestroy();
    }
}
