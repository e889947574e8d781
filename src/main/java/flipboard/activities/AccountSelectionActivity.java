/*
 * Shows no UI of its own. It hands off straight to AccountLoginActivity's login flow, and when
 * that flow's callback runs, it copies the received result code into this activity's result and
 * finishes.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Forwards to the account login flow and finishes with its result.
 *
 */
@Deprecated
public class AccountSelectionActivity extends FlipboardActivity2 {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Login-only mode is on unless the caller turns it off.
		boolean loginOnly = intent.getBooleanExtra("extra_login_only", true);
		boolean initializedFromBriefing = intent.getBooleanExtra("extra_initialized_from_briefing", false);
		// Starting from the briefing overrides any navigation source in the intent.
		String navFrom = initializedFromBriefing ? "briefing" : intent.getStringExtra("extra_nav_from");
		AccountLoginActivity.startForLoginResult(this, loginOnly, false, navFrom, 9946, initializedFromBriefing, new Function2<Integer, Intent, Unit>() {
			@Override
			public final Unit invoke(Integer p1, Intent p2) {
				// Integer p1 is unboxed for setResult.
				setResult(p1);
				finish();
				return null;
			}
		});
	}

	@Override
	public final String getScreenName() {
		return "account_selection";
	}
}
