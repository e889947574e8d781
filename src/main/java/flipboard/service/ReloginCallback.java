/*
 * Abstract FlapApi callback whose showRelogin posts a task through FlipboardManager that opens a
 * login screen for a service. The subclass supplies the activity. The task does nothing unless
 * that activity exists and is resumed. For "facebook" a FacebookLoginFragment is added over the
 * activity's content. Any other service starts ServiceLoginActivity.
 */
package flipboard.service;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import flipboard.activities.FacebookLoginFragment;
import flipboard.activities.FlipboardActivity2;
import flipboard.activities.ServiceLoginActivity;

import java.util.Map;

/**
 * A callback that offers the user a way to log in to a service again.
 */
abstract public class ReloginCallback implements FlapApi.Callback<Map<String, Object>> {
    /**
     * Called when the posted task runs; a null result means no login screen is shown.
     */
    public abstract FlipboardActivity2 getActivity();

    public void showRelogin(final String service, final String error) {
        FlipboardManager.getInstance().post(new Runnable() {
            @Override public void run() {
                FlipboardActivity2 activity = getActivity();
                // The check happens inside the posted task, so it sees the activity's state when
                // the task runs, not when showRelogin was called.
                if (activity != null && activity.resumed) {
                    Fragment fragment = null;
                    // Only Facebook gets a fragment; for any other service fragment stays null,
                    // which sends control to the intent branch below.
                    if ("facebook".equals(service)) {
                        Bundle args = new Bundle();
                        args.putSerializable("fragmentAction",
                                FacebookLoginFragment.LoginAction.RELOGIN_TO_FACEBOOK_SERVICE);
                        args.putSerializable("errorMessage", error);
                        args.putBoolean("requestingPublishPermissions", true);
                        fragment = new FacebookLoginFragment();
                        fragment.setArguments(args);
                        FacebookLoginFragment loginFragment = (FacebookLoginFragment) fragment;
                        // The fragment gets this callback and the error message directly, as well
                        // as the error through its arguments bundle.
                        loginFragment.callback = ReloginCallback.this;
                        loginFragment.errorMessage = error;
                    }
                    if (fragment != null) {
                        // Adding to android.R.id.content puts the fragment over the activity's
                        // whole content view.
                        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
                    } else {
                        // Every other service gets an intent naming the service and the relogin
                        // origin, which is started here.
                        Intent intent = new Intent(activity, ServiceLoginActivity.class);
                        intent.putExtra("service", service);
                        intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin");
                        activity.startActivity(intent);
                    }
                }
            }
        });
    }
}
