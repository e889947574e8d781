/*
 * Receives the section-list response for one drawer level and fills the ContentDrawerView that was
 * pushed before the request. A null or empty list, or an error, shows the "no items" message.
 * Otherwise the items and the result's page key are handed to a PopulateItemsTask posted through
 * FlipboardManager. For the flipboard service the task also gets the user's flipboard account.
 */
package flipboard.activities;

import flipboard.app.R;
import flipboard.gui.ContentDrawerView;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListResult;
import flipboard.service.Account;
import flipboard.service.FlapApi;
import flipboard.service.FlipboardManager;

import java.util.List;

final class ContentDrawerItemCallback implements FlapApi.SectionListCallback {
	final ContentDrawerBaseActivity owner;
	final ContentDrawerView view;
	final ConfigService service;

	ContentDrawerItemCallback(ContentDrawerBaseActivity owner, ContentDrawerView view, ConfigService service) {
		this.owner = owner;
		this.view = view;
		this.service = service;
	}

	@Override
	public final void onSuccess(SectionListResult o) {
		SectionListResult result = (SectionListResult) o;
		List<ContentDrawerListItem> items = result.getItems();

		if (items == null || items.isEmpty()) {
			view.setEmptyMessage(R.string.no_items);
		}
		else {
			// for the flipboard service, the user's flipboard account is listed as well
			if (service.id.equals("flipboard")) {
				populateItems(items, result.pageKey, FlipboardManager.getInstance().getUser().getAccountForService("flipboard"));
			}
			else {
				populateItems(items, result.pageKey, null);
			}
		}
	}

	@Override
	public final void onError(String message) {
		view.setEmptyMessage(R.string.no_items);
	}

	private void populateItems(final List<ContentDrawerListItem> items, final String pageKey, final Account account) {
		// The adapter is changed inside the posted task, not directly in this callback.
		FlipboardManager.getInstance().post(new PopulateItemsTask(this, account, pageKey, items));

	}
}
