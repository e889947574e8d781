/*
 * Once posted, this fills a SectionListCallback's drawer through the drawer's adapter. It adds an
 * optional account entry first, then sets the page key, then adds each list item in order.
 */
package flipboard.gui.personal;

import flipboard.model.ContentDrawerListItem;
import flipboard.service.Account;

import java.util.List;

final class AddItemsRunnable implements Runnable {
    final SectionListCallback sectionListCallback;
    final Account account;
    final String pageKey;
    final List items;

    AddItemsRunnable(SectionListCallback sectionListCallback, Account account, String pageKey, List items) {
        this.sectionListCallback = sectionListCallback;
        this.account = account;
        this.pageKey = pageKey;
        this.items = items;
    }

    @Override
    public final void run() {
        // The account is null for every service except flipboard, so only that list gets a leading
        // account row.
        if (account != null) {
            sectionListCallback.drawerView.adapter.addItem(account);
        }

        sectionListCallback.drawerView.setPageKey(pageKey);
        for (ContentDrawerListItem item : (List<ContentDrawerListItem>) items) {
            sectionListCallback.drawerView.adapter.addItem(item);
        }
    }
}
