package flipboard.service;

import android.content.DialogInterface;

import flipboard.activities.FlipboardActivity2;
import flipboard.gui.Toaster;
import flipboard.gui.video.AlertDialogBuilder;
import flipboard.gui.video.FlipboardProgressDialog;
import flipboard.app.R;
import flipboard.util.Logger2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Refreshes a list of sections and prefetches their content while showing progress. */
public final class SectionSyncer {
    static final Logger2 log = Logger2.getLogger("sync");
    /** The activity that owns us. */
    final FlipboardActivity2 activity;
    /** Updates our collections. */
    private final UserSessionManager syncManager;
    /** The sections we're syncing, in our desired order. */
    private final List<Section> sections;
    /** Our progress dialog, if applicable. */
    final FlipboardProgressDialog progressDialog;
    /** Has our sync finished yet? */
    private boolean finished;

    /* These fields will approximate overall progress. */
    int totalFetches, completedFetches;

    /**
     * Create a new SectionSyncer that refreshes the given {@link List} of {@link Section}s.
     */
    public SectionSyncer(FlipboardActivity2 act, List<Section> viewSections) {
        activity = act;
        syncManager = FlipboardManager.getInstance().getUser();
        sections = new ArrayList<>(viewSections);
        // Hidden sections are dropped from the copy, so the caller's list is left unchanged.
        if (sections.size() > 0) {
            // Skip hidden sections
            Iterator<Section> iter = sections.iterator();
            while (iter.hasNext()) {
                Section s = iter.next();
                if (s.hidden) {
                    iter.remove();
                }
            }
        }

        progressDialog = new FlipboardProgressDialog(act, act.getString(R.string.sync_fetching));
        progressDialog.setProgress(0);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onCancelled();
            }
        });
    }

    /**
     * Kick off the sync.
     */
    public final void start() {
        // Without internet only a toast is shown; the progress dialog never opens.
        if (!FlipboardManager.getInstance().getNetworkManager2().isConnected()) {
            Toaster.show(activity, activity.getString(R.string.toc_no_internet));
        } else {
            progressDialog.show();
            runSync();
        }
    }

    final void updateProgress() {
        FlipboardManager fm = FlipboardManager.getInstance();
        fm.post(new Runnable() {
            @Override
            public void run() {
                // The value is a percentage: for example, 3 of 12 fetches gives 300 / 12 = 25. The
                // total stays at zero until the first fetch is counted.
                int progress = completedFetches * 100;
                if (totalFetches > 0) {
                    progress /= totalFetches;
                }
                progressDialog.setProgress(progress);
            }
        });
    }

    private synchronized void runSync() {
        SectionUpdateListener update = new SectionUpdateListener(this);
        SectionUpdater.refreshSectionCollectionWithItems(sections, null, update);
        // The session is marked refreshed as soon as the refresh starts, without waiting for it to
        // finish.
        syncManager.markRefreshed();
    }

    /**
     * Show a dialog indicating success and finish the activity.
     */
    final synchronized void onSyncCompleted(final long totalBytes) {
        // The finished flag ensures that only the first of completion, failure or cancellation is
        // reported.
        if(!finished) {
            log.info("sync completed, %,d bytes", totalBytes);
            markFinished();

            FlipboardManager.getInstance().post(new Runnable() {
                @Override public void run() {
                    // The dialog is skipped if the activity is no longer resumed by the time the
                    // posted task runs.
                    if (activity.resumed) {
                        AlertDialogBuilder dialog = new AlertDialogBuilder();
                        dialog.setTitle(R.string.sync_complete);
                        dialog.setPositiveButton(R.string.ok_button);
                        dialog.show(activity.getSupportFragmentManager(), "success");
                    }
                }
            });
        }
    }

    /**
     * Show a dialog indicating failure and finish the activity.
     */
    final synchronized void onSyncFailed() {
        if(!finished) {
            log.info("sync failed");
            markFinished();

            FlipboardManager.getInstance().post(new Runnable() {
                @Override public void run() {
                    if (activity.resumed) {
                        AlertDialogBuilder dialog = new AlertDialogBuilder();
                        dialog.setTitle(R.string.sync_failed);
                        dialog.setMessage(R.string.please_try_again_later);
                        dialog.setPositiveButton(R.string.ok_button);
                        dialog.show(activity.getSupportFragmentManager(), "success");
                    }
                }
            });
        }
    }

    /**
     * Cancel the prefetch operation.
     */
    final synchronized void onCancelled() {
        if(!finished) {
            log.info("sync cancelled");
            markFinished();
        }
    }

    /**
     * Mark the current operation as finished and dismiss the progress dialog.
     */
    private synchronized void markFinished() {
        // Each outcome path calls this, and the check keeps the dialog from being dismissed twice.
        if(!finished) {
            finished = true;

            activity.dismissDialog(progressDialog);
        }
    }
}
