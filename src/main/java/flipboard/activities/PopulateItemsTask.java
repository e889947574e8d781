/*
 * Fills a drawer level with fetched items. The account, when present, is added first, then the
 * page key is set, then each item is appended in list order to the owning callback's adapter. The
 * items are stored as a raw List and cast when iterated.
 */
package flipboard.activities;

import flipboard.model.ContentDrawerListItem;
import flipboard.service.Account;

import java.util.List;

final class PopulateItemsTask implements Runnable {
	final ContentDrawerItemCallback owner;
	final Account account;
	final String pageKey;
	final List items;

	PopulateItemsTask(ContentDrawerItemCallback owner, Account account, String pageKey, List items) {
		this.owner = owner;
		this.account = account;
		this.pageKey = pageKey;
		this.items = items;
	}

	@Override
	public final void run() {
		if (account != null) {
			owner.view.adapter.addItem(account);
		}
		owner.view.setPageKey(pageKey);
		for (ContentDrawerListItem item : (List<ContentDrawerListItem>) items) {
			owner.view.adapter.addItem(item);
		}
	}
}
