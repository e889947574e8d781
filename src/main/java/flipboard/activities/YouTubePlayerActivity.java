/*
 * Plays one YouTube video for a feed item. onCreate reads the video id from the intent extras,
 * sets up the toolbar and item menu, and adds a player fragment to the video container.
 * onInitializationSuccess then wires the fullscreen and playback listeners and loads the video
 * unless the player restored it. Fullscreen changes hide or show the toolbar. On tablets a
 * two-finger pinch that spreads no more than 10% closes the activity. finish reports time spent
 * through the section usage event bus and returns result code 3.
 */
package flipboard.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.SectionKey;
import flipboard.gui.section.SectionViewUsageTracker;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.DisplayUtil;
import flipboard.util.Logger2;
import flipboard.util.LogFactory;

public class YouTubePlayerActivity extends DetailBaseActivity implements com.google.android.youtube.player.YouTubePlayer.OnFullscreenListener, com.google.android.youtube.player.YouTubePlayer.OnInitializedListener {

	private static Logger2 log = LogFactory.log;
	private com.google.android.youtube.player.YouTubePlayerSupportFragment playerFragment;
	private com.google.android.youtube.player.YouTubePlayer youTubePlayer;
	private Dialog errorDialog;
	/**
	 * Set by onFullscreen and read when playback starts, so the display mode matches the player
	 * each time it resumes playing.
	 */
	boolean fullscreen = false;
	private String videoId;
	private FLToolbar toolbar;
	/**
	 * Read from the "log_usage" extra; when true, entry is logged in onCreate and the view is
	 * logged in onDestroy.
	 */
	private boolean logUsage;

	@Override
	public final View getVideoContainer() {
		return getContentRoot().findViewById(R.id.video_container);

	}

	@Override
	protected final void applyExitTransition() {
		overridePendingTransition(0, R.anim.fade_out);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.debug("creating YouTubePlayerActivity");

		// Without a feed item or any extras there is nothing to show, so the activity closes
		// immediately.
		if (feedItem == null && getIntent().getExtras() == null) {
			finish();
		}
		else {
			bottomSheetEnabled = true;
			setContentView(R.layout.youtube_player);
			toolbar = (FLToolbar) findViewById(R.id.toolbar);
			toolbar = getToolbar();
			if (toolbar != null) {
				Bundle bundle = getIntent().getExtras();
				if (bundle != null) {
					// Defaults to true when the extra is absent; the second home option is its
					// negation.
					boolean launchedByFlipboard = bundle.getBoolean("launched_by_flipboard_activity", true);
					toolbar.setHomeOptions(true, !launchedByFlipboard, null);
				}
				Menu usageTrackingUtil = toolbar.getMenu();
				if (feedItem != null) {
					FeedItem item = feedItem.getPrimaryItem();
					boolean openedFromBriefing = getIntent().getBooleanExtra("opened_from_briefing", false);
					toolbar.setupItemMenu(section, item, true, feedItem, "detail",
							!openedFromBriefing && !openedFromSeneca);
					super.onCreateOptionsMenu(usageTrackingUtil);
				}
			}

			// set up the video container and fragment
			Bundle extras = getIntent().getExtras();
			if (extras != null && extras.containsKey("youtube_video_id")) {
				videoId = extras.getString("youtube_video_id");
			}
			if (videoId != null) {
				// Any query part is dropped, e.g. "abc123?t=30" becomes "abc123".
				int querOffset = videoId.indexOf('?');
				if (querOffset >= 0) {
					videoId = videoId.substring(0, querOffset);
				}
			}
			// With neither a video id nor a feed item there is nothing to play.
			if (videoId == null && feedItem == null) {
				finish();
			}

			// The player fragment is created once per instance and then added to the video
			// container below.
			if (playerFragment == null) {
				playerFragment = LogFactory.createPlayerFragment(this);
			}

			if (extras != null) {
				String from = extras.getString("flipboard_nav_from");
				logUsage = extras.getBoolean("log_usage", false);
				if (logUsage) {
					DetailActivity.logItemEnter(feedItem, section, from);
				}
			}

			android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.video_container, playerFragment);
			transaction.commit();
		}
	}

	@Override
	public final void onInitializationFailure(com.google.android.youtube.player.YouTubePlayer.Provider provider, com.google.android.youtube.player.YouTubeInitializationResult result) {
		// Recoverable errors show the library's dialog with request code 1, so its result comes
		// back through onActivityResult; the check keeps a second dialog from stacking on a
		// visible one.
		if (result.isUserRecoverableError()) {
			if (errorDialog == null || !errorDialog.isShowing()) {
				errorDialog = result.getErrorDialog(this, 1);
				errorDialog.show();
			}
		}
		else {
			// Other errors show a long toast with the result text formatted into the error_player
			// string.
			String errorStringTemplate = getString(R.string.error_player);
			String errorString = String.format(errorStringTemplate, result.toString());
			Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the recovery dialog: the dialog is cleared and the fragment
		// initialised again, which ends in one of the two initialization callbacks.
		if (requestCode == 1) {
			Logger2.main.debug("recovery");
			if (errorDialog != null && errorDialog.isShowing()) {
				errorDialog.dismiss();
			}
			errorDialog = null;

			if (playerFragment != null) {
				playerFragment.initialize("YOUR_YOUTUBE_DEVELOPER_KEY", this);
			}
		}
	}

	@Override
	public final void onInitializationSuccess(com.google.android.youtube.player.YouTubePlayer.Provider provider, com.google.android.youtube.player.YouTubePlayer result, boolean wasRestored) {
		youTubePlayer = result;

		// do any work here to cue video, play video, etc.
		youTubePlayer.addFullscreenControlFlag(com.google.android.youtube.player.YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE);
		youTubePlayer.addFullscreenControlFlag(com.google.android.youtube.player.YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);

		youTubePlayer.setOnFullscreenListener(this);

		youTubePlayer.setPlaybackEventListener(new com.google.android.youtube.player.YouTubePlayer.PlaybackEventListener() {
			@Override
			public final void onPlaying() {
				if (fullscreen) {
					DisplayUtil.enterFullscreen(YouTubePlayerActivity.this);
				}
				else {
					DisplayUtil.exitFullscreen(YouTubePlayerActivity.this);
				}
			}
		});

		// A restored player already has its video, so loading it again would restart playback.
		if (!wasRestored) {
			youTubePlayer.loadVideo(videoId);
		}
	}

	@Override
	public final void onFullscreen(boolean isFullScreen) {
		fullscreen = isFullScreen;

		if (isFullScreen) {
			if (toolbar != null) {
				DisplayUtil.setVisibility(toolbar, View.GONE);
			}
			DisplayUtil.enterFullscreen(YouTubePlayerActivity.this);
		}
		else {
			DisplayUtil.exitFullscreen(YouTubePlayerActivity.this);
			if (toolbar != null) {
				DisplayUtil.setVisibility(toolbar, View.VISIBLE);
			}
		}
	}

	@Override
	protected void onPause() {
		try {
			// An IllegalStateException from the player is logged and does not stop the activity
			// from pausing.
			if (this.youTubePlayer != null && youTubePlayer.isPlaying()) {
				this.youTubePlayer.pause();
			}
		} catch (IllegalStateException e) {
			Logger2.main.errorException(e);
		}
		super.onPause();
	}

	@SuppressLint("MissingSuperCall")
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// intentionally saves no state
	}

	@Override
	protected void onDestroy() {
		if (this.youTubePlayer != null) {
			// The field is cleared after release so that onPause's null check no longer reaches
			// the player.
			this.youTubePlayer.release();
			this.youTubePlayer = null;
		}
		if (logUsage) {
			// Logs one item viewed out of one, with the accumulated active time.
			DetailActivity.logItemViewed(feedItem, section, false, 1, 1, activeTime, null);
		}
		super.onDestroy();
	}

	/**
	 * Pixel distances between the first two pointers; a start distance of 0 means no pinch is in
	 * progress.
	 */
	private double pinchStartDistance = 0;
	private double currentPinchDistance = 0;

	@Override public boolean dispatchTouchEvent(MotionEvent event) {
		// On tablets, a two finger pinch closes the player
		boolean result;
		if (FlipboardManager.getInstance().isTablet2()) {
			int action = event.getAction();
			if (event.getPointerCount() >= 2) {
				// Straight-line distance, e.g. dx 30 and dy 40 give 50.
				float dx = Math.abs(event.getX(0) - event.getX(1));
				float dy = Math.abs(event.getY(0) - event.getY(1));
				currentPinchDistance = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
			}
			// The start distance is captured when a second pointer goes down.
			if ((event.getPointerCount() == 2 && action == MotionEvent.ACTION_DOWN) || action == MotionEvent.ACTION_POINTER_2_DOWN) {
				pinchStartDistance = currentPinchDistance;
			}
			// The ACTION_POINTER_UP bit test matches any pointer lifting. Example: start 200, end
			// 215 is at most 220, so the player closes; an end of 230 keeps it open and resets the
			// start.
			if (action == MotionEvent.ACTION_UP || (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
				if (pinchStartDistance > 0 && currentPinchDistance <= pinchStartDistance * 1.1d) {
					finish();
					return true;
				}
				pinchStartDistance = 0;
			}
			// Multi-touch events are consumed here on tablets and never reach the views.
			if (event.getPointerCount() > 1) {
				result = false;
			}
			else {
				try {
					result = super.dispatchTouchEvent(event);
				} catch (IllegalArgumentException e) {
					Logger2.main.errorException(e);
					result = false;
				}
			}

		}
		else {
			result = super.dispatchTouchEvent(event);
		}
		return result;
	}

	@Override public void finish() {
		Intent result = new Intent();
		long timeSpent = activeTime;
		// A positive resumeTime means the activity is resumed, so the time since then is added,
		// e.g. activeTime 5000 plus 2000 ms since resume gives 7000.
		if (resumeTime > 0) {
			timeSpent += (System.currentTimeMillis() - resumeTime);
		}
		if (section != null) {
			SectionViewUsageTracker.eventBus.emit(new SectionKey(section.tocSection.getRemoteid(), timeSpent));
		}
		result.putExtra("usage_intent_extra_flipcount", 1);
		// Returns one flip to the caller with result code 3.
		setResult(3, result);
		super.finish();
	}

	@Override
	public final String getScreenName() {
		return "item_youtube";
	}

}
