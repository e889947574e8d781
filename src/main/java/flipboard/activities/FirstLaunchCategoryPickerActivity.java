package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import flipboard.app.R;
import flipboard.gui.firstrun.FirstLaunchPager;
import flipboard.service.FlipboardManager;

/**
 * First launch on tablets: the cover, which moves on by itself to the pages where the user picks
 * the categories to follow. The cover's sign-in link lets a returning user sign in instead; once
 * signed in, the app starts over from its launch screen.
 */
public class FirstLaunchCategoryPickerActivity extends FlipboardActivity2 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first-launch screen is the root of its flow, so the back gesture is turned off.
        backGestureEnabled = false;
        FirstLaunchPager pager = new FirstLaunchPager(this);
        setContentView(pager);
        View signIn = pager.findViewById(R.id.first_launch_cover_sign_in);
        if (signIn != null) {
            signIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signIn();
                }
            });
        }
    }

    private void signIn() {
        AccountLoginActivity.startForLoginResult(this, false, true, "firstlaunch", 1338, false, new kotlin.jvm.functions.Function2() {
            @Override
            public Object invoke(Object resultCode, Object data) {
                if (((Integer) resultCode).intValue() == RESULT_OK && !FlipboardManager.getInstance().getUser().hasNoFlipboardAccount()) {
                    FlipboardManager.getInstance().onFirstLaunchLogin();
                    Intent launchIntent = LaunchActivity.createIntent(FirstLaunchCategoryPickerActivity.this, "firstlaunch");
                    // The first-launch screens cannot be returned to with back.
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(launchIntent);
                }
                return null;
            }
        });
    }

    @Override
    public String getScreenName() {
        return "firstlaunch_categories";
    }
}
