/*
 * Receives the result of a section-list request for one service. A non-empty item list is handed
 * to an AddItemsRunnable posted through FlipboardManager; an empty list or an error shows the
 * no-items message in the drawer. The drawer view and service are fixed at construction.
 */
package flipboard.gui.personal;

import flipboard.app.R;
import flipboard.gui.ContentDrawerView;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListResult;
import flipboard.service.Account;
import flipboard.service.FlapApi;
import flipboard.service.FlipboardManager;

import java.util.List;

final class SectionListCallback implements FlapApi.SectionListCallback {
    final ServiceMenuFragment fragment;
    final ContentDrawerView drawerView;
    final ConfigService service;

    SectionListCallback(ServiceMenuFragment fragment, ContentDrawerView drawerView, ConfigService service) {
        this.fragment = fragment;
        this.drawerView = drawerView;
        this.service = service;
    }

    @Override
    public final void onSuccess(SectionListResult obj) {
        SectionListResult result = (SectionListResult) obj;
        List<ContentDrawerListItem> tocList = result.getItems();
        // A null list, an empty list and a failed request all end in the same empty message.
        if (tocList != null && !tocList.isEmpty()) {
            // The Flipboard service list starts with the user's own account.
            if (service.id.equals("flipboard")) {
                // For the flipboard service, the user's own flipboard account is passed along so
                // it heads the list.
                addItems(tocList, result.pageKey, FlipboardManager.getInstance().getUser().getAccountForService("flipboard"));
            } else {
                addItems(tocList, result.pageKey, null);
            }
        } else {
            drawerView.setEmptyMessage(R.string.no_items);
        }
    }

    @Override
    public final void onError(String errorMessage) {
        drawerView.setEmptyMessage(R.string.no_items);
    }

    private void addItems(List<ContentDrawerListItem> tocList, String pageKey, Account account) {
        // Adding is deferred to a runnable posted through FlipboardManager, and the drawer's
        // adapter is not touched inside this method.
        FlipboardManager.getInstance().post(new AddItemsRunnable(this, account, pageKey, tocList));
    }
}
