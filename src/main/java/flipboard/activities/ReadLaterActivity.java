/*
 * Lists the read-later services from the registry and lets the user sign in to one or sign out of
 * it. Each row shows the signed-in username and marks the account that matches the subscription
 * service id. Tapping a signed-in row opens the sign-out screen with request code 2. Any other row
 * with an id opens the login screen with request code 1 and remembers that service in
 * pendingServiceId. After a successful login, every other read-later account is logged out, so at
 * most one stays signed in. If the intent asked for it, the screen then closes with RESULT_OK.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import flipboard.model.ConfigService;
import flipboard.app.R;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.ConfigServiceRegistry;
import flipboard.service.UserSessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReadLaterActivity extends FlipboardActivity2 {
    private ServiceAdapter adapter;
    /**
     * Read from the "finishOnSuccessfulLogin" intent extra, false when absent.
     */
    private boolean finishOnLogin;
    /**
     * Set just before the login screen starts and cleared after a successful login is handled. It
     * names the account to keep.
     */
    String pendingServiceId;
    UserSessionManager service3;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (!isFinishing()) {
            this.service3 = this.service.getUser();
            this.finishOnLogin = getIntent().getBooleanExtra("finishOnSuccessfulLogin", false);
            setContentView(R.layout.settings_screen);
            getToolbar().setTitle(getText(R.string.read_later));
            ListView listview = (ListView) findViewById(R.id.settings_listview);
            this.adapter = new ServiceAdapter();
            listview.setAdapter(this.adapter);
            listview.setOnItemClickListener(this.adapter);
        }
    }

    protected void onActivityResult(int i, int i2, Intent intent) {
        if (i == 1) {
            // -1 is RESULT_OK; a cancelled or failed login leaves the accounts alone and keeps
            // pendingServiceId.
            if (i2 == -1 && this.pendingServiceId != null) {
                // Only one read-later service may stay signed in: drop the others
                List<Account> arrayList = new ArrayList();
                // With read-later accounts for services A and B and pendingServiceId set to A,
                // only B is collected. Collecting first keeps the logout calls out of the loop
                // over the accounts map.
                for (Map.Entry entry : this.service3.accounts.entrySet()) {
                    Account account = (Account) entry.getValue();
                    if (ConfigServiceRegistry.getReadLaterServices().contains(account.getConfigService()) && !account.getService().equals(this.pendingServiceId)) {
                        arrayList.add((Account) entry.getValue());
                    }
                }
                for (Account account2 : arrayList) {
                    FlipboardManager.getInstance().logoutService(account2.getService());
                }
                this.pendingServiceId = null;
                this.adapter.notifyDataSetChanged();
                if (this.finishOnLogin) {
                    setResult(-1);
                    finish();
                }
            }
        } else if (i == 2) {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final String getScreenName() {
        return "read_later";
    }

    final class ServiceAdapter extends ArrayAdapter<ServiceRow> implements AdapterView.OnItemClickListener {
        ServiceAdapter() {
            super(ReadLaterActivity.this, 0, 0);
            // One row per read-later service, in the order the registry returns them.
            for (ConfigService serviceWithTest : ConfigServiceRegistry.getReadLaterServices()) {
                ServiceRow serviceRow = new ServiceRow();
                serviceRow.name = serviceWithTest.getName();
                serviceRow.serviceId = serviceWithTest.id;
                add(serviceRow);
            }
        }

        public final View getView(int i, View view, ViewGroup viewGroup) {
            ServiceRow serviceRow = (ServiceRow) getItem(i);
            if (view == null) {
                view = ((LayoutInflater) ReadLaterActivity.this.getSystemService("layout_inflater")).inflate(R.layout.readlater_list_row, null);
            }
            ((TextView) view.findViewById(R.id.name)).setText(serviceRow.name);
            Account accountForService = ReadLaterActivity.this.service3.getAccountForService(serviceRow.serviceId);
            String subscriptionServiceId = ReadLaterActivity.this.service3.getSubscriptionServiceId();
            ImageView imageView = (ImageView) view.findViewById(R.id.rightIcon);
            TextView textView = (TextView) view.findViewById(R.id.username);
            // The right icon is INVISIBLE, not GONE, so it still takes its space. It shows only
            // when this service has an account whose service equals the subscription service id.
            if (accountForService == null || !accountForService.getService().equals(subscriptionServiceId)) {
                if (imageView.getVisibility() != 4) {
                    imageView.setVisibility(4);
                }
            } else if (imageView.getVisibility() != 0) {
                imageView.setVisibility(0);
            }
            // The username shows only for signed-in services and is GONE otherwise. Each
            // visibility is set only when it differs, since recycled views keep their previous
            // state.
            if (accountForService != null) {
                if (textView.getVisibility() != 0) {
                    textView.setVisibility(0);
                }
                textView.setText(accountForService.userInfo.getScreenname());
            } else if (textView.getVisibility() != 8) {
                textView.setVisibility(8);
            }
            return view;
        }

        public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
            // Positions past the adapter's rows are ignored.
            if (i < getCount()) {
                ServiceRow serviceRow = (ServiceRow) getItem(i);
                Account accountForService = ReadLaterActivity.this.service3.getAccountForService(serviceRow.serviceId);
                if (accountForService != null) {
                    Intent intent = new Intent(ReadLaterActivity.this, ReadLaterSignOutActivity.class);
                    intent.putExtra("account_name", serviceRow.name);
                    intent.putExtra("account_username", accountForService.userInfo.getScreenname());
                    intent.putExtra("account_id", serviceRow.serviceId);
                    ReadLaterActivity.this.startActivityForResult(intent, 2);
                } else if (serviceRow.serviceId != null) {
                    Intent intent2 = new Intent(ReadLaterActivity.this, ServiceLoginActivity.class);
                    intent2.putExtra("service", serviceRow.serviceId);
                    intent2.putExtra("viewSectionAfterSuccess", false);
                    intent2.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSettings");
                    ReadLaterActivity.this.pendingServiceId = serviceRow.serviceId;
                    ReadLaterActivity.this.startActivityForResult(intent2, 1);
                }
            }
        }
    }

    static final class ServiceRow {
        String name;
        String serviceId;

        ServiceRow() {
        }
    }
}
