/*
 * Hands account creation over to AccountLoginActivity and passes back its outcome: onCreate uses
 * "briefing" as the nav-from value when the briefing flag is set, otherwise the "extra_nav_from"
 * extra, starts login with request code 9946, and the callback sets this activity's result from
 * the returned Integer and finishes.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

/**
 * Replaced by {@link AccountLoginActivity}.
 */
@Deprecated
public class CreateAccountActivity extends FlipboardActivity2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        boolean startedFromBriefing = intent.getBooleanExtra("extra_initialized_from_briefing", false);
        String navFrom;
        if (startedFromBriefing) {
            navFrom = "briefing";
        } else {
            navFrom = intent.getStringExtra("extra_nav_from");
        }
        AccountLoginActivity.startForLoginResult(this, false, false, navFrom, 9946, startedFromBriefing, new kotlin.jvm.functions.Function2() {
            @Override
            public final Object invoke(Object result, Object ignored) {
                setResult(((Integer) result).intValue());
                finish();
                return null;
            }
        });
    }

    @Override
    public final String getScreenName() {
        return "create_account";
    }
}
