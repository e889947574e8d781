/*
 * Hands off to AccountLoginActivity for a login result, then copies that result code as its own
 * before finishing. When opened from the briefing, the navigation source is forced to "briefing";
 * otherwise it comes from extra_nav_from.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import kotlin.jvm.functions.Function2;

@Deprecated
public class LoginActivity extends FlipboardActivity2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent openingIntent = getIntent();
        boolean initializedFromBriefing = openingIntent.getBooleanExtra("extra_initialized_from_briefing", false);
        String extraNavFrom = initializedFromBriefing ? "briefing" : openingIntent.getStringExtra("extra_nav_from");
        AccountLoginActivity.startForLoginResult(this, true, false, extraNavFrom, 9946, initializedFromBriefing, new Function2() {
            @Override
            public final Object invoke(Object result, Object extra) {
                // The callback's first argument carries the login result code.
                Integer resultCode = (Integer) result;
                LoginActivity.this.setResult(resultCode.intValue());
                LoginActivity.this.finish();
                return null;
            }
        });
    }

    @Override
    public final String getScreenName() {
        return "login";
    }
}
