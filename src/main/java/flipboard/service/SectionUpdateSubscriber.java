package flipboard.service;

import android.util.Pair;

import flipboard.toolbox.events.BaseSubscriber;

/** Finish the sync at the appropriate time. */
final class SectionUpdateSubscriber extends BaseSubscriber {
    final SectionUpdateListener listener;

    SectionUpdateSubscriber(SectionUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onNext(Object urlBytesNetworkPair) {
        byte[] bytes = (byte[]) ((Pair) urlBytesNetworkPair).first;
        // Each emitted result calls this, but onSyncCompleted reacts only to the first, so the
        // sync ends as soon as any fetch finishes.
        listener.syncer.onSyncCompleted(bytes.length);
    }

    @Override
    public void onError(Throwable e) {
        listener.syncer.onSyncFailed();
    }
}
