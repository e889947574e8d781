/*
 * Counts one finished fetch each time the merged fetch stream emits, then asks the syncer to
 * refresh its progress display.
 */
package flipboard.service;

import rx.functions.Action1;

/**
 * Increment progress information.
 */
final class SyncProgressAction implements Action1 {
    final SectionSyncer syncer;

    SyncProgressAction(SectionSyncer syncer) {
        this.syncer = syncer;
    }

    @Override
    public void call(Object o) {
        syncer.completedFetches++;
        syncer.updateProgress();
    }
}
