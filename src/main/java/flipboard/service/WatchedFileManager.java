package flipboard.service;

import java.io.IOException;

/** Listeners of watched files under the names the content drawer uses. */
public final class WatchedFileManager {

    private WatchedFileManager() {
    }

    /** A {@link WatchedFile.WatchedFileListener} whose events arrive as file load, failure and maintenance. */
    public interface WatchedFileListener extends WatchedFile.WatchedFileListener {
        void notifyFileLoad(String path, byte[] contents, boolean isChanged) throws IOException;

        void notifyFailure(String message);

        void notifyMaintenance(String message);

        @Override
        default void onContent(String path, byte[] contents, boolean isChanged) throws IOException {
            notifyFileLoad(path, contents, isChanged);
        }

        @Override
        default void onFailure(String message) {
            notifyFailure(message);
        }

        @Override
        default void onServiceDown(String message) {
            notifyMaintenance(message);
        }
    }
}
