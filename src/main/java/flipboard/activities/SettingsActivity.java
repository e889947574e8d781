/*
 * Hosts settings fragments in one container and swaps them in when the activity starts and when a
 * settings-change broadcast arrives. Each fragment goes onto the back stack under a name equal to
 * its section key. The title listener and the back handling both use that name to find the top
 * fragment. Back at the root closes the activity, and a stored request code and result code can be
 * handed to the fragment that a pop reveals.
 */
package flipboard.activities;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.toolbox.usage.UsageEvent;

public class SettingsActivity extends FlipboardActivity2 {

    FLToolbar toolbar;

    boolean hasPendingResult = false;
    int requestCode = -1;
    int resultCode = -1;
    private BroadcastReceiver receiver;
    private final IntentFilter filter = new IntentFilter();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_container_with_toolbar_inverted);

        toolbar = (FLToolbar) findViewById(R.id.toolbar);
        toolbar.setAutoFitTitleEnabled(false);
        setToolbar(toolbar);
        // The receiver handles broadcasts only while the activity is resumed; see onResume and
        // onPause.
        filter.addAction("fl_settings_change");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("fl_settings_change".equals(intent.getAction())) {
                    showSettingsFragment(intent);
                } else {
                    onBackPressed();
                }
            }
        };
        // After a recreate the fragment manager restores the back stack, so adding the fragment
        // again would stack a duplicate.
        if (savedInstanceState == null) {
            showSettingsFragment(getIntent());
        }

        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.type, "settings").submit();

        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                SettingsFragment currentFragment = getCurrentFragment();
                if(currentFragment != null) {
                    // Section key 1 gets the notifications title, and every other key gets the
                    // general settings title.
                    toolbar.setTitle(currentFragment.sectionKey == 1 ?
                            R.string.settings_notifications_title : R.string.settings_vc_title);
                }
            }
        });
    }

    final void showSettingsFragment(Intent intent) {
        // With no extra the section is 0, and an extra that is not an int reads as -1.
        int key = 0;
        if (intent.hasExtra("pref_section_key")) {
            key = intent.getIntExtra("pref_section_key", -1);
        }

        String dialog = null;
        if (intent.hasExtra("pref_dialog")) {
            dialog = intent.getStringExtra("pref_dialog");
        }


        // The tag and the back-stack name are the same string, so getCurrentFragment can map the
        // top entry back to its fragment.
        getFragmentManager().beginTransaction().replace(R.id.fragment_container,
                SettingsFragment.newInstance(key, dialog)
                , String.valueOf(key)).addToBackStack(String.valueOf(key)).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause; unregistering a receiver that is not registered
        // throws.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    public void onBackPressed() {
        // The first fragment is the root, and popping it would leave an empty container, so the
        // activity closes instead.
        if (getFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            getFragmentManager().popBackStack();
            if (hasPendingResult) {
                // popBackStack is asynchronous. Running the pending pop first makes
                // getCurrentFragment return the revealed fragment rather than the one just
                // removed. The result is delivered with null data, and the flag is cleared so it
                // is used only once.
                getFragmentManager().executePendingTransactions();
                SettingsFragment f = getCurrentFragment();
                f.onActivityResult(requestCode, resultCode, null);
                hasPendingResult = false;
            }
        }
    }

    private SettingsFragment getCurrentFragment() {
        SettingsFragment f = null;
        // Returns null when the back stack is empty.
        if (getFragmentManager().getBackStackEntryCount() != 0) {
            f = (SettingsFragment) getFragmentManager().findFragmentByTag(getFragmentManager().getBackStackEntryAt(
                    getFragmentManager().getBackStackEntryCount() - 1).getName());
        }
        return f;
    }


    @Override
    public final String getScreenName() {
        return "settings";
    }
}
