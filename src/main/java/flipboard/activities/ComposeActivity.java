/*
 * Hosts a ComposeFragment below a toolbar and forwards sending to it. Back and up navigation ask
 * for confirmation before leaving when the fragment reports content. finish reports how long the
 * screen was active for the fragment's section.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.SectionKey;
import flipboard.gui.section.SectionViewUsageTracker;
import flipboard.gui.video.AlertDialogBuilder;
import flipboard.gui.video.ConfirmDialogListener;
import flipboard.app.R;

/**
 * Activity for writing a simple post.
 */
public class ComposeActivity extends FlipboardActivity2 {
    private ComposeFragment composeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When the activity is already finishing, super.onCreate gets null so no saved state is
        // restored, and no views or fragment are set up.
        if (isFinishing() || finishing) {
            super.onCreate(null);
            return;
        }

        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(R.color.background_light);
        setContentView(R.layout.fragment_container_with_toolbar);

        FLToolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        toolbar.getStyled().setHomeEnabled(true);

        // The fragment is created only on first launch, with the intent extras as arguments. After
        // recreation the restored instance is found by the "compose" tag instead of adding a
        // second one.
        if (savedInstanceState == null) {
            composeFragment = new ComposeFragment();
            composeFragment.setArguments(this.getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, composeFragment, "compose").commit();
        } else {
            composeFragment = (ComposeFragment) getSupportFragmentManager().findFragmentByTag("compose");
        }
    }

    public void send(View view) {
        // Does nothing when the fragment is missing.
        if (composeFragment != null) {
            composeFragment.send();
        }
    }

    @Override
    public void onBackPressed() {
        if (composeFragment == null || !composeFragment.hasContent()) {
            super.onBackPressed();
        } else {
            confirmDiscard(new Runnable() {
                @Override
                public final void run() {
                    ComposeActivity.super.onBackPressed();
                }
            });
        }
    }

    @Override
    public final void navigateBack() {
        // Launches from outside the app go to LaunchActivity with CLEAR_TOP and SINGLE_TOP instead
        // of a plain back, so an existing instance in the task is reused.
        Runnable backAction = new Runnable() {
            @Override
            public final void run() {
                if (launchedByFlipboard) {
                    ComposeActivity.super.onBackPressed();
                } else {
                    Intent postIntent = LaunchActivity.createIntent(ComposeActivity.this, "compose");
                    postIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityWithTransition(postIntent);
                }
            }
        };

        if (composeFragment != null && composeFragment.hasContent()) {
            confirmDiscard(backAction);
        } else {
            backAction.run();
        }
    }

    /**
     * The action runs only from the positive button; no handler is set for the negative one.
     */
    final void confirmDiscard(final Runnable action) {
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder();
        alertDialogBuilder.setTitle(R.string.compose_clear_title);
        alertDialogBuilder.setMessage(R.string.compose_clear_msg);
        alertDialogBuilder.setNegativeButton(R.string.cancel_button);
        alertDialogBuilder.setPositiveButton(R.string.ok_button);
        alertDialogBuilder.listener = new ConfirmDialogListener() {
            @Override
            public final void onPositive(android.support.v4.app.DialogFragment dialog) {
                action.run();
            }
        };
        alertDialogBuilder.show(getSupportFragmentManager(), "data_loss");
    }

    @Override
    public void finish() {
        Intent data = new Intent();
        // Active time is the stored total plus the current resumed stretch when resumeTime is set;
        // 5000 ms stored and a resume 2000 ms ago report 7000 ms.
        long activeTime = this.activeTime;
        if (resumeTime > 0) {
            activeTime += System.currentTimeMillis() - resumeTime;
        }
        if (composeFragment != null && composeFragment.section != null) {
            SectionViewUsageTracker.eventBus.emit(new SectionKey(composeFragment.section.tocSection.getRemoteid(), activeTime));
        }
        // The result is always RESULT_OK with an empty Intent.
        setResult(RESULT_OK, data);
        super.finish();
    }

    @Override
    public final String getScreenName() {
        return "compose";
    }
}
