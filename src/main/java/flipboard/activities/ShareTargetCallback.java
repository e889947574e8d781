/*
 * Receives the share-list reply that bindAccount requested. It keeps the account and service from
 * request time so that the UI-thread handlers can ignore replies for an account that is no longer
 * selected. Success runs ShareTargetsLoaded and errors run ShareTargetsFailed.
 */
package flipboard.activities;

import flipboard.model.ConfigService;
import flipboard.model.SectionListResult;
import flipboard.service.Account;
import flipboard.service.FlapApi;
import flipboard.service.FlipboardManager;

final class ShareTargetCallback implements FlapApi.SectionListCallback {
    final ComposeFragment fragment;
    final Account account;
    final ConfigService service;

    ShareTargetCallback(ComposeFragment fragment, Account account, ConfigService service) {
        this.fragment = fragment;
        this.account = account;
        this.service = service;
    }

    @Override
    public void onSuccess(SectionListResult response) {
        FlipboardManager.getInstance().runOnUiThread(new ShareTargetsLoaded(this, response));
    }

    @Override
    public void onError(String error) {
        ComposeFragment.log.warn("failed to fetch share targets for %s: %s", service.getName(), error);
        FlipboardManager.getInstance().runOnUiThread(new ShareTargetsFailed(this));
    }
}
