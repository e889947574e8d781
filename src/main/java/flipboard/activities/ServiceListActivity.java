/*
 * Shows a ServiceMenuFragment built from four string extras inside activity_service_list's
 * container. The fragment is built on every create but added only on a fresh launch. After
 * recreation the fragment manager restores the one tagged "SERVICE_LIST", and the newly built one
 * goes unused.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import flipboard.gui.personal.ServiceMenuFragment;
import flipboard.app.R;

public class ServiceListActivity extends FlipboardActivity2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_list);
        View fragmentContainer = findViewById(R.id.fragment_container);
        Intent intent = getIntent();
        // Any missing extra reaches newInstance as null.
        ServiceMenuFragment serviceMenuFragment = ServiceMenuFragment.newInstance(
                    intent.getStringExtra("key_account_id"),
                    intent.getStringExtra("key_pagekey"),
                    intent.getStringExtra("key_title"),
                    intent.getStringExtra("key_section_list_item"));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(fragmentContainer.getId(), serviceMenuFragment, "SERVICE_LIST")
                    .commit();
        }
    }

    @Override
    public final String getScreenName() {
        return "service_list";
    }
}
