/*
 * Builds three lists side by side, one entry per configured service the user has an account for,
 * in the order the configuration returns them. The services, the accounts and the row texts always
 * share an index. The row a user taps looks up its service and account by that index and chooses
 * between the service's list screen and its settings screen. If there are no accounts, a padded
 * message takes the list's place.
 */
package flipboard.gui.personal;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import flipboard.activities.FlipboardFragment;
import flipboard.activities.ServiceSettingsActivity;
import flipboard.app.R;
import flipboard.model.ConfigService;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.util.FlipboardIntents;

/**
 * The services' accounts the user has, the app's own first, one row each with the service and the
 * user's name there. Tapping a row opens the service's lists (ServiceListActivity, from the root page
 * keyed by the service's id), or that account's settings for a service that has no lists.
 */
public final class AccountsFragment extends FlipboardFragment {

    public static AccountsFragment newInstance() {
        return new AccountsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FlipboardManager flipboardManager = FlipboardManager.getInstance();
        // These lists stay index-aligned: an entry is added to all three or to none, so a row's
        // position finds its service and account.
        final List<ConfigService> services = new ArrayList<>();
        final List<Account> accounts = new ArrayList<>();
        List<String> rows = new ArrayList<>();
        for (ConfigService configService : flipboardManager.getConfigServices()) {
            // A service the user has no account for is skipped and gets no row.
            Account account = flipboardManager.getUser().getAccountForService(configService.id);
            if (account != null) {
                services.add(configService);
                accounts.add(account);
                // Each row is two lines: the service's name, then the user's screen name there.
                rows.add(configService.getName() + "\n" + account.userInfo.getScreenname());
            }
        }
        // No accounts means a plain text view is returned instead of the list, so no click
        // listener is ever set.
        if (rows.isEmpty()) {
            TextView empty = new TextView(inflater.getContext());
            int padding = getResources().getDimensionPixelSize(R.dimen.item_space);
            empty.setPadding(padding, padding, padding, padding);
            empty.setText(R.string.accounts_none_message);
            return empty;
        }
        ListView list = new ListView(inflater.getContext());
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ConfigService configService = services.get(position);
                Account account = accounts.get(position);
                // A non-null subsection method name marks a service with lists. Its id is used
                // both as the service and as the key of the root page, and nothing is given as the
                // last argument.
                if (configService.subsectionMethodName != null) {
                    FlipboardIntents.openServiceList(getActivity(), configService, configService.id, null);
                    return;
                }
                // Every other service opens the settings screen for the account, with the service
                // name, profile image, screen name and service id passed as extras.
                Intent intent = new Intent(getActivity(), ServiceSettingsActivity.class);
                intent.putExtra("account_name", configService.getName());
                intent.putExtra("account_image", account.userInfo.getProfileImageUrl());
                intent.putExtra("account_username", account.userInfo.getScreenname());
                intent.putExtra("account_id", configService.id);
                startActivity(intent);
            }
        });
        return list;
    }
}
