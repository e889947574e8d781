/*
 * Opens another screen and closes itself. An intent extra equal to 1 opens the generic fragment
 * screen titled with the accounts string; any other value, including a missing extra read as 0,
 * opens the profile screen.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import flipboard.app.R;

public class BriefingProfileShim extends Activity {
    private static final String EXTRA_PAGE_TYPE = "page_type";
    private static final int PAGE_TYPE_BRIEFING_PROFILE = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int pageType = getIntent().getIntExtra(EXTRA_PAGE_TYPE, 0);

        if (pageType == PAGE_TYPE_BRIEFING_PROFILE) {
            Intent i = GenericFragmentActivity.createIntent(this, getResources().getString(R.string.your_accounts), 2, "briefing");
            startActivity(i);
        } else {
            startActivity(new Intent(this, ProfileActivity.class));
        }
        finish();
    }
}
