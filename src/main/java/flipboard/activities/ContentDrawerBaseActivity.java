/*
 * Base activity for the content drawer. It keeps a drill-down view flipper in which each tapped
 * item with children pushes a new list level. Taps on leaf items either open a section, expand a
 * collapsed search category, or fetch a remote folder listing into a freshly pushed level. Drawer
 * state goes into the shared FlipboardManager in onStop, and restoreDrawerState applies it once
 * when the activity starts without a saved bundle. setupDrillDown must run after the layout is
 * set, because onItemClick and addDrawerView push onto the flipper it looks up. Subclasses supply
 * finishOtherSectionActivities, which is called on tablets before a section opens.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import flipboard.app.R;
import flipboard.gui.ContentDrawerView;
import flipboard.gui.FLSearchView;
import flipboard.gui.FLViewFlipper;
import flipboard.gui.Toaster;
import flipboard.model.ConfigFolder;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.ServiceAlerts;
import flipboard.service.UserSessionManager;
import flipboard.util.Logger2;
import flipboard.util.FlipboardIntents;

public abstract class ContentDrawerBaseActivity extends FlipboardActivity2 implements AdapterView.OnItemClickListener {
	/**
	 * Holds one ContentDrawerView per drill-down level. It stays null until setupDrillDown runs,
	 * so addDrawerView and folder listings need that call first.
	 */
	protected FLViewFlipper drillDownFlipper;
	public static Logger2 log = Logger2.getLogger("contentdrawer");

	@Override
	public String getScreenName() {
		return "content_guide";
	}

	/**
	 * Called to allow each type to close any other open section activities
	 */
	public abstract void finishOtherSectionActivities();

	/**
	 * Finds the drill-down view flipper and marks the content drawer as active.
	 */
	protected final void setupDrillDown() {
		this.drillDownFlipper = (FLViewFlipper) findViewById(R.id.content_drawer_drill_down_view_flipper);
		// restoreDrawerState checks this flag, so setting it lets a later start reuse the bundle
		// stored in onStop.
		this.service.getContentDrawerHandler().contentDrawerActive = true;
	}

	protected final void restoreDrawerState(Bundle savedInstanceState) {
		// Restore the drawer state saved in onStop when there is no saved instance state.
		if (savedInstanceState == null) {
			// The stored bundle is applied only when the drawer was marked active and onStop
			// actually stored something.
			if (this.service.getContentDrawerHandler().contentDrawerActive && FlipboardManager.getInstance().contentDrawerState != null) {
				this.onRestoreInstanceState(FlipboardManager.getInstance().contentDrawerState);
				// clear the bundle so we don't reload it next time
				FlipboardManager.getInstance().contentDrawerState = null;
				FlipboardManager.getInstance().contentDrawerExtras = null;
			}
		}
	}

	@Override
	protected void onStop() {
		// keep the drawer state so it can be restored later
		Bundle myState = new Bundle();
		this.onSaveInstanceState(myState);
		// The state is kept on the shared manager rather than the instance, so it outlives this
		// activity until restoreDrawerState consumes it.
		FlipboardManager.getInstance().contentDrawerState = myState;
		super.onStop();
	}

	public final void openSection(Section section, String originSection) {
		// When offline, only an error toast is shown and no activity starts.
		if (!FlipboardManager.getInstance().getNetworkManager2().isConnected()) {
			Toaster.showError(this, getString(R.string.network_not_available));
		}
		else {
			Intent intent = FlipboardIntents.createSectionIntent(this, section.tocSection.getRemoteid(), originSection);

			if (FlipboardManager.getInstance().isTablet2()) {
				finishOtherSectionActivities();
				intent.putExtra("should_finish_other_section_activites", true);
			}

			// A section the user does not already have is added as pending before its activity is
			// started.
			if (this.service.getUser().findSection(section.tocSection.getRemoteid()) == null) {
				this.service.getUser().addPendingSection(section);
			}

			startActivity(intent);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Every adapter item is assumed to be a ContentDrawerListItem; any other type fails this
		// cast.
		ContentDrawerListItem item = (ContentDrawerListItem) parent.getAdapter().getItem(position);
		if (item.isDisabled()) {
			// disabled item: show the access alert of its service
			if (item.getService() != null) {
				ServiceAlerts.tryShowLimitedAccessAlert(this, item.getService(), true, null);
			}
		}
		else {
			// Items with children drill down locally without a request, so only childless items
			// reach the type switch.
			if (item.getChildren() != null) {
				addDrawerView(item, true);
			}
			else {
				// Item types other than 4, 9 and 8 do nothing.
				switch (item.getItemType()) {
				case 4:
					openSection(Section.fromDrawerItem(item), "contentGuide");
					break;

				case 9:
					((FLSearchView.CollapsedCategory) (Object) item).expand();
					break;

				case 8:
					SectionListItem listItem = (SectionListItem) item;
					// A "feed" list item opens like type 4, a "folder" with a page key fetches its
					// contents, and anything else does nothing.
					if (listItem.type.equals("feed")) {
						openSection(Section.fromDrawerItem(item), "contentGuide");
					}

					// actual folder listing
					else if (listItem.type.equals("folder") && listItem.pageKey != null) {
						ConfigService service = FlipboardManager.getInstance().getConfigService(listItem.service);
						// The new level is pushed empty before the request;
						// ContentDrawerItemCallback later fills it or shows the empty message.
						ContentDrawerView drawerView = (ContentDrawerView) View
								.inflate(this, R.layout.content_drawer_menu, null);
						drawerView.listView.setOnItemClickListener(ContentDrawerBaseActivity.this);
						this.drillDownFlipper.pushView(drawerView);

						String key = listItem.pageKey;
						UserSessionManager user = FlipboardManager.getInstance().getUser();
						ContentDrawerItemCallback callback = new ContentDrawerItemCallback(this,
								drawerView, service);
						FlipboardManager.getInstance().flapApi.getSectionLists(user, service, key, callback);
					}
					break;
				}
			}
		}
	}

	/**
	 * Add a new drilldown level, populated with list of drawer items.
	 * Select this level.
	 */
	protected final ContentDrawerView addDrawerView(ContentDrawerListItem item, boolean replaceCurrent) {
		ContentDrawerView view = (ContentDrawerView) View.inflate(this, R.layout.content_drawer_menu, null);
		String categoryTitle = null;
		// Only type-3 items are ConfigFolders; their category title, when set, replaces the item
		// name as the level title.
		if (item.getItemType() == 3) {
			ConfigFolder folder = (ConfigFolder) item;
			categoryTitle = folder.categoryTitle;
		}
		view.setTitle((categoryTitle == null) ? item.getName() : categoryTitle, item.getDescription());
		view.setServiceId(item.getService());

		view.adapter.setItems(item.getChildren());

		view.listView.setOnItemClickListener(this);

		// no empty message for the favorites folder
		if (item.getItemType() == 3 && ((ConfigFolder) item).isGroup("_favorites_")) {
			view.setEmptyMessage(null);
		}

		// When true, the view is pushed onto the flipper stack; when false, it is appended and
		// then displayed by its child index.
		if (replaceCurrent) {
			this.drillDownFlipper.pushView(view);
		}

		// Otherwise, add the view to the view flipper and show it.
		else {
			this.drillDownFlipper.addView(view);
			this.drillDownFlipper.setDisplayedChild(this.drillDownFlipper.indexOfChild(view));
		}

		return view;
	}

	public static void openContentDrawer(Activity activity, String originSection) {
		// Tablets get the tablet drawer activity; everything else gets the phone one.
		Intent intent = new Intent(activity, FlipboardManager.getInstance().isTablet2() ? ContentDrawerTabletActivity.class : ContentDrawerPhoneActivity.class);
		intent.putExtra("selection_path", originSection);
		// Opening from "profile" asks the drawer to start on the favorites category.
		if (originSection.equals("profile")) {
			intent.putExtra("extra_open_to_category", "content_drawer_category_favorites");
		}

		activity.startActivity(intent);
		if (FlipboardManager.getInstance().isTablet2()) {
			activity.overridePendingTransition(R.anim.slide_in_from_end, -1);
		}
	}
}
