package flipboard.activities;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.service.ConfigAccessor;
import flipboard.toolbox.StringFormatter;
import flipboard.util.FlipboardIntents;
import flipboard.util.HelpshiftHelper;
import flipboard.util.ShareUtil;

public class AboutActivity extends FlipboardActivity2 {

	/**
	 * Displays the app version, build and device id.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the base class has already finished the activity during its own onCreate, return
		// before inflating the layout or reading any service state.
		if (isFinishing()) {
			return;
		}

		setContentView(R.layout.about_screen);

		TextView versionView = (TextView) findViewById(R.id.about_flipboard_version);
		TextView copyrightView = (TextView) findViewById(R.id.about_flipboard_copyright);
		TextView buildDateView = (TextView) findViewById(R.id.about_build_date);
		TextView udidView = (TextView) findViewById(R.id.about_udid);
		TextView accessKeyView = (TextView) findViewById(R.id.about_userid);

		final View logoView = findViewById(R.id.about_flipboard_logo);

		logoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				HelpshiftHelper.showHelpCenter(AboutActivity.this);
			}
		});

		versionView.setText(StringFormatter.format("%s %s", getString(R.string.flipboard_app_title), FlipboardManager.getInstance().getVersionName()));

		copyrightView.setText(
				StringFormatter.format("%s", getString(R.string.about_screen_copyright)));

		// The build-date view shows the version code with the text ", store" after it, for example
		// "4123, store".
		buildDateView.setText(FlipboardManager.getInstance().getVersionCode() + ", store");

		String udid = service.udid;
		udidView.setText(udid);

		String s = service.getUser().userId;
		// The user-id row stays hidden on this screen.
		accessKeyView.setVisibility(View.GONE);
	}


	public void openTermsOfUse(View view) {
		String terms_string = ConfigAccessor.getConfig().TermsOfUseURLString;
		// If the config has no terms URL, the tap does nothing.
		if (terms_string != null) {
			FlipboardIntents.openWebPage(this, getString(R.string.about_screen_terms_of_use), terms_string, "about");
		}
	}

	public void openPrivacy(View view) {
		String policy = ConfigAccessor.getConfig().PrivacyPolicyURLString;
		// If the config has no privacy URL, the tap does nothing.
		if (policy != null) {
			FlipboardIntents.openWebPage(this, getString(R.string.about_screen_privacy_policy), policy, "about");
		}
	}

	public void openLicenses(View view) {
		FlipboardIntents.openLicenses(this, "about");
	}

	/**
	 * Counts the touches in the current gesture attempt. It goes back to 0 when an attempt fails
	 * or completes.
	 */
	private int tapCount;

	/**
	 * downX and downY hold where the latest ACTION_DOWN landed, and ACTION_UP measures the swipe
	 * from that point.
	 */
	private float downX;

	private float downY;

	// A series of touches ending in rightward swipes opens the about page
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean retVal = true;
		int action = ev.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				tapCount += 1;
				downX = ev.getX();
				downY = ev.getY();
				break;
			}
			case MotionEvent.ACTION_UP: {
				// First step: a drag at least 400px downward that drifts less than 50px sideways
				// (for example, y going from 100 to 600). The event passes through, and the count
				// stays at 1, so the next touch counts as the second.
				if (tapCount == 1 && Math.abs(ev.getX() - downX) < 50 && ev.getY() > downY + 400) {
					return super.dispatchTouchEvent(ev);
				}

				// Second step: a swipe more than 100px to the right that drifts less than 50px
				// vertically. The event is consumed, and the count stays at 2.
				if (tapCount == 2 && Math.abs(ev.getY() - downY) < 50 && ev.getX() > downX + 100) {
					return retVal;
				}

				if (tapCount == 3 && Math.abs(ev.getY() - downY) < 50 && ev.getX() > downX + 100) {
					ShareUtil.openDetailUrl(this, "http://shortlink.example/about-android", null);
				}

				// Any other release after the second touch has started ends the attempt. It resets
				// the count and consumes the event.
				if (tapCount > 1) {
					tapCount = 0;
					return retVal;
				}

				tapCount = 0;
				break;
			}
			default: {
				break;
			}
		}

		// Once a second touch has begun, every event is kept from the views until the count
		// resets.
		if (tapCount <= 1) {
			retVal = super.dispatchTouchEvent(ev);
		}
		return retVal;
	}

	@Override
	public final String getScreenName() {
		return "about";
	}
}
