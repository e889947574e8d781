package flipboard.service;

import android.util.Pair;

import flipboard.toolbox.events.BaseSubscriber;

/** Finish the sync at the appropriate time. */
final class SectionUpdateSubscriber extends BaseSubscriber {
    final SectionUpdateListener listener;
    int totalBytes;

    SectionUpdateSubscriber(SectionUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onNext(Object urlBytesNetworkPair) {
        byte[] bytes = (byte[]) ((Pair) urlBytesNetworkPair).first;
        // Each emitted result adds its size; the sync completes once the whole stream has finished.
        totalBytes += bytes.length;
    }

    @Override
    public void onCompleted() {
        listener.syncer.onSyncCompleted(totalBytes);
    }

    @Override
    public void onError(Throwable e) {
        listener.syncer.onSyncFailed();
    }
}
