/*
 * Lets the user pick one account that can compose, and, for services that support share targets,
 * one or more targets fetched from the server; the choice is returned as the activity result in
 * finish. The selection lives in two fields, currentAccount and shareTargets, which every page's
 * adapter reads when binding rows and which the checkbox listeners change through
 * setSelectedAccount and putShareTarget. Pages are stacked in a ViewFlipper, with the root page
 * listing accounts and services and each pushed page listing section items. Going back pops a page
 * and refreshes the adapter recorded for it. Changing the account always clears shareTargets, so
 * saved targets must be reloaded after selecting.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ViewFlipper;

import flipboard.gui.FLAgeTextView;
import flipboard.gui.FLMediaView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.ConfigService;
import flipboard.model.SectionListItem;
import flipboard.model.SectionListResult;
import flipboard.app.R;
import flipboard.service.Account;
import flipboard.service.ConfigServiceRegistry;
import flipboard.service.FlapApi;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.StringFormatter;
import flipboard.toolbox.StringUtil;
import flipboard.util.DebugTrace;
import flipboard.util.ImageLoader;
import flipboard.util.ShareHelper;
import flipboard.util.SocialActions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An intent Activity that shows Accounts to choose from.
 */
public class ChooseAccountActivity extends FlipboardActivity2 implements AdapterView.OnItemClickListener {

    /**
     * The selected account, compared by reference both here and in setSelectedAccount; null means
     * nothing is selected, and finish then reports RESULT_CANCELED.
     */
    Account currentAccount;
    /**
     * map keys are remoteids.
     */
    Map<String, Object> shareTargets;

    /**
     * Stack of list pages; isAtRoot decides whether account checkbox changes are accepted.
     */
    ChooseAccountFlipper flipper;

    /**
     * Renders one page of rows; each page has its own adapter, but all of them read and change the
     * activity's shared selection fields.
     */
    final class AccountListAdapter extends ArrayAdapter<AccountRow> {
        AccountListAdapter(Context context, List<AccountRow> rows) {
            // Layout and text resource ids are 0 because getView inflates its own layouts and
            // never uses ArrayAdapter's default view.
            super(context, 0, 0, rows);
        }

        @Override
        public final int getViewTypeCount() {
            // Headers and content rows use different layouts, so ListView must recycle each only
            // into rows of the same kind; getView relies on this because it inflates only when
            // convertView is null.
            return 2;
        }

        @Override
        public final int getItemViewType(int position) {
            AccountRow row = (AccountRow) getItem(position);
            // Headers are type 0 and all other rows type 1; both values must stay below
            // getViewTypeCount.
            return !row.isHeader() ? 1 : 0;
        }

        @Override
        public final boolean isEnabled(int position) {
            // Out-of-range positions are reported as disabled instead of throwing from getItem.
            if (position >= getCount() || getCount() == 0) {
                return false;
            }

            // Disable button clicks if we're a header
            AccountRow row = (AccountRow) getItem(position);
            return !row.isHeader();
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            if (position >= getCount() || getCount() == 0) {
                // Out-of-range positions hand back the recycled view unchanged, which may be null.
                return convertView;
            }

            Context context = getContext();
            final AccountRow row = (AccountRow) getItem(position);

            // A recycled view is reused as is; the view type split guarantees it already has the
            // right layout.
            if (convertView == null) {
                if (row.isHeader()) {
                    convertView = View.inflate(context, R.layout.settings_row_header, null);
                } else {
                    convertView = View.inflate(context, R.layout.choose_account_row, null);
                }
            }

            if (row.isHeader()) {
                FLAgeTextView titleView = (FLAgeTextView) convertView.findViewById(R.id.title);
                // Header rows show only their title and get no listener.
                titleView.setText(StringUtil.toDisplayString((CharSequence) row.title));
            } else {
                final FLMediaView listView_icon = (FLMediaView) convertView.findViewById(R.id.listview_icon);
                // Icon size is forced on every bind, so recycled views never keep another size.
                ViewGroup.LayoutParams layoutParams = listView_icon.getLayoutParams();
                layoutParams.width = context.getResources().getDimensionPixelSize(R.dimen.row_icon_size);
                layoutParams.height = context.getResources().getDimensionPixelSize(R.dimen.row_icon_size);

                final FLAgeTextView toptext_Name = (FLAgeTextView) convertView.findViewById(R.id.toptext);
                final FLAgeTextView toptext_suffix = (FLAgeTextView) convertView.findViewById(R.id.toptext_suffix);
                final FLAgeTextView bottomtext_Description = (FLAgeTextView) convertView.findViewById(R.id.bottomtext);
                final FLAgeTextView targetText = (FLAgeTextView) convertView.findViewById(R.id.targettext);
                final FLMediaView imageView_Verified = (FLMediaView) convertView.findViewById(R.id.verified_image);
                final CompoundButton checkBox = (CompoundButton) convertView.findViewById(R.id.checkbox);
                // The old listener is removed before setChecked runs below; otherwise binding
                // would fire the previous row's listener and change the selection.
                checkBox.setOnCheckedChangeListener(null);

                // Section item row: the check state mirrors whether its remoteid is in
                // shareTargets, drawn as a checkbox for multi-select services and a radio button
                // otherwise.
                if (row.sectionItem != null) {
                    ImageLoader.newRequest(ChooseAccountActivity.this).load(row.sectionItem.imageURL)
                            .placeholder(R.drawable.light_gray_box).into(listView_icon);
                    toptext_Name.setText(row.sectionItem.getName());
                    toptext_suffix.setText(row.sectionItem.getTitleSuffix());
                    bottomtext_Description.setText(row.sectionItem.getDescription());
                    // The badge is shown only when the item is verified and has a service, and its
                    // image comes from the row's ConfigService.
                    if (row.sectionItem.isVerified() && row.sectionItem.getService() != null) {
                        ImageLoader.newRequest(ChooseAccountActivity.this)
                                .load(row.service.getVerifiedImageURLOrDefault()).into(imageView_Verified);
                        imageView_Verified.setVisibility(View.VISIBLE);
                    } else {
                        imageView_Verified.setVisibility(View.GONE);
                    }
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setChecked(isShareTargetSelected(StringUtil.asString(row.sectionItem.remoteid)));
                    checkBox.setButtonDrawable(row.service.supportsMultipleSelectedShareTargets ?
                            R.drawable.checkbox : R.drawable.radiobutton);
                    checkBox.setFocusable(true);
                    targetText.setText(null);
                    // A null tag makes onItemClick toggle the checkbox instead of opening a login
                    // prompt.
                    convertView.setTag(null);
                } else if (row.account != null) {
                    // Account row: the name falls back from screen name to account name, and the
                    // service name is the description.
                    ImageLoader.newRequest(ChooseAccountActivity.this).load(row.account.userInfo.getProfileImageUrl())
                            .placeholder(R.drawable.light_gray_box).into(listView_icon);
                    toptext_Name.setText(row.account.userInfo.getScreenname() != null ? row.account.userInfo.getScreenname() : row.account.getName());
                    toptext_suffix.setText(null);
                    bottomtext_Description.setText(row.service.getName());
                    imageView_Verified.setVisibility(View.GONE);
                    // Only the selected account shows a target summary: one target shows its
                    // stored name, and several show a count, e.g. 3 targets give "3 " followed by
                    // the service's plural target name.
                    if ((currentAccount == row.account) && hasShareTargets()) {
                        if (shareTargets.size() == 1) {
                            targetText.setText(shareTargets.entrySet().iterator().next().getValue().toString());
                        } else {
                            targetText.setText(StringFormatter.format("%d %s", shareTargets.size(),
                                    row.service.pluralShareTargetDisplayName()));
                        }
                    } else {
                        targetText.setText(null);
                    }
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setChecked(currentAccount == row.account);
                    checkBox.setButtonDrawable(R.drawable.radiobutton);
                    // The checkbox is focusable only when the service has no share targets.
                    checkBox.setFocusable(!row.service.supportsShareTargets);
                    convertView.setTag(null);
                } else if (row.type == AccountRow.RowType.SERVICE) {
                    ImageLoader.newRequest(ChooseAccountActivity.this).load(row.service.getIcon())
                            .placeholder(R.drawable.light_gray_box).into(listView_icon);
                    toptext_Name.setText(row.service.getName());
                    bottomtext_Description.setText(null);
                    targetText.setText(null);
                    checkBox.setVisibility(View.GONE);
                    convertView.setTag(row);
                }

                // Visibility of the optional texts follows their bound text, so recycled views
                // never keep stale visibility.
                if (!StringUtil.isEmpty(bottomtext_Description.getText())) {
                    bottomtext_Description.setVisibility(View.VISIBLE);
                } else {
                    bottomtext_Description.setVisibility(View.GONE);
                }

                if (!StringUtil.isEmpty(targetText.getText())) {
                    targetText.setVisibility(View.VISIBLE);
                } else {
                    targetText.setVisibility(View.GONE);
                }

                if (!StringUtil.isEmpty(toptext_suffix.getText())) {
                    toptext_suffix.setVisibility(View.VISIBLE);
                } else {
                    toptext_suffix.setVisibility(View.GONE);
                }

                // The listener is attached only after all setChecked calls for this bind, so it
                // reacts only to user toggles and later corrections.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Rows without a section item are account rows on the root page; section
                        // item rows belong to a pushed target page.
                        if (row.sectionItem == null) {
                            // on account page
                            boolean atRoot = ChooseAccountActivity.this.flipper.isAtRoot();
                            // Changes outside the root page are reverted by re-toggling the
                            // button.
                            if (!atRoot) {
                                // prevent weird UI state
                                buttonView.setChecked(!isChecked);
                            } else {
                                // Select this account and restore its saved share targets
                                if (!isChecked) {
                                    // do not allow user to deselect an account
                                    buttonView.setChecked(true);
                                } else if (setSelectedAccount(row.account) && currentAccount != null) {
                                    // setSelectedAccount has just cleared shareTargets, so the
                                    // account's saved targets are re-added one by one;
                                    // putShareTarget keeps only the last one on single-select
                                    // services.
                                    Map<String, Object> selectedShareTargets = currentAccount.settings.selectedShareTargets;
                                    if (selectedShareTargets != null) {
                                        final ConfigService service = ChooseAccountActivity.this.service.getConfigService(
                                                String.valueOf(currentAccount.getService()));
                                        for (Map.Entry<String, Object> e : selectedShareTargets.entrySet()) {
                                            putShareTarget(e.getKey(), e.getValue().toString(), service);
                                        }
                                    }
                                    // Redraw so the previously selected account's radio button
                                    // clears.
                                    notifyDataSetChanged();
                                }

                                // For services with share targets, a new page is built and pushed
                                // that lists the targets fetched for this service.
                                if (row.service.supportsShareTargets) {
                                    final String title = StringUtil.toTitleString(StringUtil.toDisplayString((CharSequence) row.service.pluralShareTargetDisplayName()));
                                    final View inflate = View.inflate(ChooseAccountActivity.this, R.layout.choose_account_screen, null);
                                    ((FLToolbar) inflate.findViewById(R.id.toolbar)).setTitle(title);
                                    // The page starts empty and is filled by the network callback
                                    // below.
                                    final AccountListAdapter accountAdapter = new AccountListAdapter(ChooseAccountActivity.this, new ArrayList<AccountRow>());
                                    final ListView listView = (ListView) inflate.findViewById(R.id.listview);
                                    listView.setAdapter(accountAdapter);
                                    listView.setOnItemClickListener(ChooseAccountActivity.this);

                                    // set an empty view
                                    View emptyView = inflate.findViewById(R.id.empty_container);
                                    // Until the request ends, the empty view shows a spinner and a
                                    // "fetching" label.
                                    final View emptySpinner = emptyView.findViewById(R.id.empty_spinner);
                                    final FLAgeTextView emptyLabel = (FLAgeTextView) emptyView.findViewById(
                                            R.id.empty_text);
                                    emptySpinner.setVisibility(View.VISIBLE);
                                    emptyLabel.setText(getResources().getString(R.string.fetching_items));

                                    // ListView shows the empty view only while the adapter has no
                                    // rows, so it hides once items are added.
                                    listView.setEmptyView(emptyView);

                                    final ConfigService finalService = row.service;
                                    // The request is asynchronous, and both callbacks move to the
                                    // UI thread before touching the adapter or shareTargets.
                                    ChooseAccountActivity.this.service.flapApi.getShareLists(ChooseAccountActivity.this.service.getUser(),
                                            finalService, new FlapApi.SectionListCallback() {
                                                @Override
                                                public void onSuccess(final SectionListResult responseObject) {
                                                    final SectionListResult result = (SectionListResult) responseObject;
                                                    FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Null results leave the page empty; either way the
                                                            // spinner stops and the label switches to "no
                                                            // items".
                                                            if (result.results != null) {
                                                                // Stored targets missing from the server list are
                                                                // dropped. For example, stored {a, b} and a server
                                                                // list holding only a leave keys {b}, so b is
                                                                // removed.
                                                                if (hasShareTargets()) {
                                                                    // discard any map elements not in remote list
                                                                    Set<String> keys = new HashSet<String>(shareTargets.keySet());
                                                                    removeRemoteIds(result.results, keys);
                                                                    for (String key : keys) {
                                                                        shareTargets.remove(key);
                                                                    }
                                                                }

                                                                // Items flagged default become targets only when no
                                                                // stored target survived pruning.
                                                                addSectionItems(result.results, accountAdapter, finalService, !hasShareTargets());
                                                                // If there is still no target, the first section
                                                                // item row becomes the target, so an account with
                                                                // share targets always returns at least one when the
                                                                // list is non-empty.
                                                                if (!hasShareTargets()) {
                                                                    // add default share target
                                                                    int size = accountAdapter.getCount();
                                                                    for (int i = 0; i < size; ++i) {
                                                                        AccountRow item = accountAdapter.getItem(i);
                                                                        if (item.sectionItem != null) {
                                                                            addItemShareTarget(item.sectionItem, finalService);
                                                                            break;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            // The label changes to "no items" but shows only if
                                                            // the adapter stayed empty.
                                                            emptySpinner.setVisibility(View.GONE);
                                                            emptyLabel.setText(getResources().getString(R.string.no_items));
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onError(String message) {
                                                    FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            emptySpinner.setVisibility(View.GONE);
                                                            emptyLabel.setText(getResources().getString(R.string.no_items));
                                                        }
                                                    });
                                                }
                                            });

                                    // the current page's adapter is refreshed when navigating back
                                    ChooseAccountActivity.this.flipper.pushPage(inflate, AccountListAdapter.this);
                                }
                            }
                        } else if (row.sectionItem.remoteid != null) {
                            // on account section page
                            String remoteId = StringUtil.asString(row.sectionItem.remoteid);
                            // Acts only when the requested state differs from the stored one, so
                            // the corrective setChecked below does nothing when it re-enters the
                            // listener.
                            if (isChecked != isShareTargetSelected(remoteId)) {
                                // putShareTarget toggles and may refuse: if the only selected
                                // target is unchecked, it returns false and changes nothing, and
                                // the check below then re-checks the box.
                                addItemShareTarget(row.sectionItem, row.service);
                                // update UI
                                boolean actualIsChecked = isShareTargetSelected(remoteId);
                                if (actualIsChecked != buttonView.isChecked()) {
                                    buttonView.setChecked(actualIsChecked);
                                }
                                // Redraw so that, on single-select services, the replaced target's
                                // radio button clears.
                                notifyDataSetChanged();
                            }
                        }
                    }
                });
            }

            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate may already have ended the activity; building the UI is then skipped.
        if (isFinishing()) {
            return;
        }
        // An account id and share targets may be passed in the intent to preselect them.
        String selectedAccountId = getIntent().getStringExtra("flipboard.extra.selectedAccount");
        Map<String, Object> targets = ShareHelper.getShareTargets(getIntent());
        List<AccountRow> rowItems = new ArrayList<AccountRow>();

        // load logged-in accounts
        AccountRow defaultRow = null;
        // Only services with a logged-in account that can compose are listed; the row's
        // ConfigService is looked up again from the account's own service id.
        for (ConfigService service : this.service.getConfigServices()) {
            Account account = this.service.getUser().getAccountForService(service.id);
            if (account == null || !service.canCompose) {
                continue;
            }
            ConfigService service2 = this.service.getConfigService(account.getService());
            AccountRow row = new AccountRow(account, service2);
            rowItems.add(row);

            if (defaultRow == null && account.getAccountId().equals(selectedAccountId)) {
                defaultRow = row;
            }
        }
        // The header is appended last and the list then reversed, so it ends up first and the
        // accounts appear in reverse order: [A, B] becomes [A, B, H], then [H, B, A].
        if (rowItems.size() > 0) {
            rowItems.add(AccountRow.createHeader(getResources().getString(R.string.your_accounts)));
        }
        Collections.reverse(rowItems);

        // load available accounts
        boolean added = false;
        // Registry services that can compose but are not in the config service list are offered
        // for login, with one header added before the first of them.
        for (ConfigService service : ConfigServiceRegistry.getServicesById().values()) {
            if (!service.canCompose || this.service.getConfigServices().contains(service)) {
                continue;
            }
            if (!added) {
                rowItems.add(AccountRow.createHeader(getResources().getString(R.string.add_account_section_title)));
                added = true;
            }
            AccountRow row = new AccountRow(service);
            rowItems.add(row);
        }

        // finish here reports RESULT_CANCELED because currentAccount is still null.
        if (rowItems.isEmpty()) {
            activityLog.debug("No services logged in");
            finish();
            return;
        }

        // Without a matching id, the first account row in display order becomes the default.
        if (defaultRow == null) {
            for (AccountRow row : rowItems) {
                if (row.account != null) {
                    defaultRow = row;
                    break;
                }
            }
        }
        // Targets from the intent take precedence, and the account's saved targets are used only
        // when the intent has none.
        setSelectedAccount(defaultRow != null ? defaultRow.account : null);
        if (targets == null && currentAccount != null) {
            targets = currentAccount.settings.selectedShareTargets;
        }
        // Targets are added through putShareTarget under the default row's service, so its
        // single-select rule applies; with no default row they are ignored.
        if (targets != null && defaultRow != null) {
            for (Map.Entry<String, Object> e : targets.entrySet()) {
                putShareTarget(e.getKey(), e.getValue().toString(), defaultRow.service);
            }
        }

        // The root page must be pushed first, since isAtRoot treats child index 0 as the root.
        flipper = new ChooseAccountFlipper(this);
        final View inflate = View.inflate(this, R.layout.choose_account_screen, null);
        ((FLToolbar) inflate.findViewById(R.id.toolbar)).setTitle(R.string.account_chooser_vc_title);
        AccountListAdapter root = new AccountListAdapter(this, rowItems);
        ListView listView = (ListView) inflate.findViewById(R.id.listview);
        listView.setAdapter(root);
        listView.setOnItemClickListener(this);
        flipper.pushPage(inflate, root);
        setContentView(flipper);
    }

    @Override
    public void finish() {
        // Without an account the result is cancelled; otherwise the account id and the share
        // targets, which may be null, are returned.
        if (currentAccount == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent intent = new Intent();
            intent.putExtra("flipboard.extra.selectedAccount", currentAccount.getAccountId());
            ShareHelper.putShareTargets(intent, shareTargets);
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row clicks are ignored while bug reporting is enabled.
        if (FlipboardManager.getInstance().isReportBugEnabled()) {
            return;
        }
        Object tag = view.getTag();
        // Service rows open a login prompt; after a successful login the new account is selected,
        // its saved target map replaces shareTargets, and the activity finishes with it as the
        // result.
        if (tag != null && tag instanceof AccountRow && ((AccountRow) tag).type == AccountRow.RowType.SERVICE) {
            SocialActions.showServiceLoginPrompt(this, ((AccountRow) tag).service, new SocialActions.LoginResultListener() {
                @Override
                public void onResult(boolean ok, ConfigService loggedInService) {
                    if (ok) {
                        Account account = service.getUser().getAccountForService(loggedInService.id);
                        if (account != null) {
                            setSelectedAccount(account);
                            shareTargets = currentAccount.settings.selectedShareTargets;
                            finish();
                        }
                    }
                }
            });
        } else {
            // toggle the checkbox if it exists
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            // Other rows toggle their checkbox, which runs the row's listener; headers are
            // disabled and never reach here.
            if (checkBox != null) {
                checkBox.toggle();
            }
        }
    }

    /**
     * One list row of one of four kinds, and the constructor used decides which fields are set.
     * getView picks the layout by whether sectionItem or account is non-null, and checks type only
     * for service rows.
     */
    static final class AccountRow {
        Account account;

        String title;
        RowType type;

        ConfigService service;
        SectionListItem sectionItem;

        enum RowType {
            ACCOUNT,
            SECTION_ITEM,
            HEADER,
            SERVICE,
        }

        /**
         * Private so that headers can be made only through createHeader with a title.
         */
        private AccountRow(RowType type) {
            this.type = type;
        }

        AccountRow(Account account, ConfigService service) {
            this(RowType.ACCOUNT);
            this.account = account;
            this.service = service;
        }

        AccountRow(SectionListItem sectionItem, ConfigService service) {
            this(RowType.SECTION_ITEM);
            this.sectionItem = sectionItem;
            this.service = service;
        }

        AccountRow(ConfigService service) {
            this(RowType.SERVICE);
            this.service = service;
        }

        static AccountRow createHeader(String title) {
            AccountRow row = new AccountRow(RowType.HEADER);
            row.title = title;
            return row;
        }

        final boolean isHeader() {
            return type == RowType.HEADER;
        }
    }

    /**
     * Removes from ids every remoteid found in the item tree, leaving only ids that the server did
     * not return. Items with a remoteid are not descended into; other items are searched through
     * their children.
     */
    final void removeRemoteIds(List<SectionListItem> items, Set<String> ids) {
        for (SectionListItem item : items) {
            if (item.remoteid != null) {
                ids.remove(StringUtil.asString(item.remoteid));
            } else if (item.items != null) {
                removeRemoteIds(item.items, ids);
            }
        }
    }

    /**
     * Flattens the folder tree into the adapter, adding a header row before each folder's
     * children. Items that are neither folders with children nor carry a remoteid are skipped.
     * makeNextItemDefault is passed unchanged down the recursion, so every default item is added;
     * on single-select services each one replaces the previous, and the last wins.
     */
    final void addSectionItems(List<SectionListItem> items, AccountListAdapter adapter, ConfigService service, boolean makeNextItemDefault) {
        for (SectionListItem item : items) {
            if (item.type.equals("folder") && item.items != null) {
                adapter.add(AccountRow.createHeader(item.title));
                addSectionItems(item.items, adapter, service, makeNextItemDefault);
            } else if (item.remoteid != null) {
                if (makeNextItemDefault && item._default) {
                    addItemShareTarget(item, service);
                }
                adapter.add(new AccountRow(item, service));
            }
        }
    }

    /**
     * @return true if currentAccount was changed.
     */
    final boolean setSelectedAccount(Account account) {
        // Accounts are compared by reference; any change drops all share targets, so callers must
        // reload targets afterwards.
        boolean changed = false;
        if (account != currentAccount) {
            currentAccount = account;
            shareTargets = null;
            changed = true;
        }
        return changed;
    }

    final boolean addItemShareTarget(SectionListItem item, ConfigService service) {
        return putShareTarget(StringUtil.asString(item.remoteid), item.getName(), service);
    }

    /**
     * Toggles a target and returns whether the map changed. A null remoteId changes nothing. An
     * absent id is added, after clearing the map on single-select services. A present id is
     * removed only if others remain, so the last target cannot be deselected: with {a}, put a
     * returns false; with {a, b}, put a leaves {b}.
     */
    final boolean putShareTarget(String remoteId, String name, ConfigService service) {
        if (remoteId != null) {
            if (shareTargets == null) {
                shareTargets = new ArrayMap<String, Object>();
            }
            if (!shareTargets.containsKey(remoteId)) {
                if (!service.supportsMultipleSelectedShareTargets) {
                    shareTargets.clear();
                }
                shareTargets.put(remoteId, name);
                return true;
            } else if (shareTargets.size() > 1) {
                shareTargets.remove(remoteId);
                return true;
            }
        }
        return false;
    }

    final boolean hasShareTargets() {
        return (shareTargets != null && shareTargets.size() > 0);
    }

    /**
     * A null map counts as nothing selected.
     */
    final boolean isShareTargetSelected(String remoteid) {
        return shareTargets != null && shareTargets.containsKey(remoteid);
    }

    /**
     * Page stack with one adapter entry per child view; each entry is the adapter refreshed when
     * that page is popped.
     */
    final class ChooseAccountFlipper extends ViewFlipper {
        List<AccountListAdapter> pages = new ArrayList<AccountListAdapter>();

        ChooseAccountFlipper(Context context) {
            super(context);
        }

        public final boolean isAtRoot() {
            // The root page is the first child.
            return indexOfChild(getCurrentView()) == 0;
        }

        public final void pushPage(View view, AccountListAdapter adapter) {
            pages.add(adapter);
            addView(view);
            // The first page appears without animation, and later pages slide in from the end.
            if (getChildCount() > 1) {
                setInAnimation(ChooseAccountActivity.this, R.anim.slide_in_from_end);
                setOutAnimation(ChooseAccountActivity.this, R.anim.slide_out_to_start);
                showNext();
            }
        }

        final void animateBack() {
            DebugTrace.mark("ChooseAccountActivity:animateBack");
            // The last entry is the adapter of the page that opened the one being left, so its
            // rows redraw with the new selection.
            pages.remove(pages.size() - 1).notifyDataSetChanged();
            setInAnimation(ChooseAccountActivity.this, R.anim.slide_in_from_start);
            setOutAnimation(ChooseAccountActivity.this, R.anim.slide_out_to_end);
            // The index is read before showPrevious; everything from that index to the end, the
            // page being left and any after it, is then removed.
            int indexOfChild = indexOfChild(getCurrentView());
            showPrevious();
            // drop the pages after the one now shown
            removeViews(indexOfChild, getChildCount() - indexOfChild);
        }
    }

    @Override
    public void onBackPressed() {
        // Back pops pushed pages first; at the root the default handling runs, which ends in
        // finish and returns the result.
        if (flipper.getChildCount() > 0 && !flipper.isAtRoot()) {
            flipper.animateBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final String getScreenName() {
        return "account_select";
    }
}
