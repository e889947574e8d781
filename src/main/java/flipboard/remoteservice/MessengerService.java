package flipboard.remoteservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.util.ArrayMap;

import flipboard.service.ConfigAccessor;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;
import flipboard.service.WatchedFile;
import flipboard.toolbox.ForegroundTracker;
import flipboard.util.Logger2;
import flipboard.util.ShareUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * A bound service that lets other apps request feed updates through Android Messenger IPC. Message
 * 1 registers the sender's replyTo and its request bundle. Message 2 unregisters it and may pause
 * networking. Message 3 triggers, for every registered client, a fresh fetch of the feeds file
 * followed by a section refresh or load-more. Clients receive a what=3 reply keyed by
 * category_country_contentType, from one of: a SectionUpdateListener/SectionEndRunnable when the
 * section finishes, an error path, or a timeout. replyTargets and requestBundles are the shared
 * state; every reply first checks that the target is still registered.
 */
public class MessengerService extends Service {
    static enum ReplyError {
        INVALID_ARGUMENTS,
        NO_NETWORK_CONNECTIVITY,
        TIMEOUT,
    }

    /**
     * Holds the service weakly, so messages that arrive after the service has been collected are
     * dropped.
     */
    static final class IncomingHandler extends Handler {
        private final WeakReference<MessengerService> service;

        IncomingHandler(WeakReference<MessengerService> service) {
            this.service = service;
        }

        @Override
        public final void handleMessage(Message msg) {
            final MessengerService svc = this.service.get();
            if (svc == null) return;
            switch (msg.what) {
                // Registering resumes network activity. The client's bundle is kept so later
                // requests can send its package name and library version as headers.
                case 1:
                    FlipboardManager.getInstance().getNetworkManager2().enterForeground();
                    log.debug("resuming network", new Object[0]);
                    svc.replyTargets.add(msg.replyTo);
                    svc.requestBundles.put(msg.replyTo, msg.getData());
                    break;
                // Networking pauses only when no clients remain and the app itself is not in the
                // foreground.
                case 2:
                    svc.replyTargets.remove(msg.replyTo);
                    svc.requestBundles.remove(msg.replyTo);
                    if (svc.replyTargets.isEmpty() && !ForegroundTracker.isInForeground()) {
                        FlipboardManager.getInstance().getNetworkManager2().enterBackground();
                        log.debug("pausing network", new Object[0]);
                    }
                    break;
                case 3:
                    // Each registered client is served in turn, counting down from the end. All of
                    // them use this one message's bundle, but each reply goes to that client's own
                    // Messenger.
                    for (int i = svc.replyTargets.size() - 1; i >= 0; i--) {
                        final Bundle bundle = msg.getData();
                        String strBundle = "";
                        strBundle += bundle.getString("token") + " ";
                        strBundle += bundle.getString("categoryId") + " ";
                        strBundle += bundle.getString("pageKey") + " ";
                        strBundle += bundle.getString("contentType") + " ";
                        strBundle += bundle.getString("country");
                        log.debug("update triggered: %s", strBundle);

                        final String categoryId = bundle.getString("categoryId");
                        // The reply key uses the raw strings. For example, categoryId "news",
                        // country "US" and contentType "TEXT" give "news_US_TEXT", unlike the
                        // lower-case lookup key in LibraryHelper.
                        final String key = categoryId + "_" + bundle.getString("country") + "_" + bundle.getString("contentType");
                        final FLFeedItemContentProvider.ItemContentType contentType;
                        try {
                            // A missing content type throws NullPointerException and an unknown
                            // one throws IllegalArgumentException. Both get an INVALID_ARGUMENTS
                            // reply, and the loop moves on to the next client.
                            contentType = FLFeedItemContentProvider.ItemContentType.valueOf(bundle.getString("contentType"));
                        } catch (IllegalArgumentException | NullPointerException e) {
                            log.warn("invalid content type: %s", bundle.getString("contentType"));
                            sendReply(svc, key, false, svc.replyTargets.get(i), ReplyError.INVALID_ARGUMENTS.toString());
                            continue;
                        }
                        final Locale locale = new Locale(bundle.getString("language"), bundle.getString("country"));
                        final Messenger replyTo = svc.replyTargets.get(i);
                        // The config interval is in seconds. For example, 30 posts the check
                        // 30,000 ms later.
                        final int timeoutMessageInterval = ConfigAccessor.getConfig().FeedFetchLibraryTimeoutInterval;
                        FlipboardManager.getInstance().postDelayed(1000L * timeoutMessageInterval, new Runnable() {
                            @Override
                            public void run() {
                                // Only registration is checked, so the TIMEOUT reply goes to any
                                // client still bound when the delay ends.
                                if (svc.replyTargets.contains(replyTo)) {
                                    log.warn("Timeout of %d seconds has occured while fetching items for library, replying error", timeoutMessageInterval);
                                    sendReply(svc, key, false, replyTo, ReplyError.TIMEOUT.toString());
                                }

                            }
                        });


                        // A new listener is registered for each client and each message. Success,
                        // failure and service-down all lead to the same section update attempt.
                        WatchedFile feedFetcher = FlipboardManager.getInstance().watchFile("externalLibraryFeeds.json", new WatchedFile.WatchedFileListener() {
                            @Override
                            public void onContent(String fileName, byte[] data, boolean fileIsUpToDate) throws IOException {
                                log.debug("feeds file ready", new Object[0]);
                                updateSections();
                            }

                            @Override
                            public void onFailure(String fileName) {
                                log.warn("feeds file failed: %s", fileName);
                                updateSections();
                            }

                            @Override
                            public void onServiceDown(String fileName) {
                                log.warn("feeds file maintenance: %s", fileName);
                                updateSections();
                            }

                            private void updateSections() {
                                Logger2.main.debug("doing the section update", new Object[0]);
                                // The headers come from the registration bundle. The token comes
                                // from this request's bundle.
                                Bundle apiLibParams = svc.requestBundles.get(replyTo);
                                Map<String, String> apiLibHeaders = new ArrayMap<>();
                                if (apiLibParams != null) {
                                    apiLibHeaders.put("apic", apiLibParams.getString("AppPackageName"));
                                    apiLibHeaders.put("apiv", apiLibParams.getString("LibraryVersion"));
                                    apiLibHeaders.put("apit", bundle.getString("token"));
                                }
                                if (FlipboardManager.getInstance().getNetworkManager2().isConnected()) {
                                    String sectionId = LibraryHelper.findSectionId(categoryId, locale, contentType);
                                    if (sectionId != null) {
                                        updateSection(svc, key, sectionId, bundle.getString("pageKey"), replyTo, apiLibHeaders);
                                    } else {
                                        // When no section id is found, the reply carries the
                                        // NO_NETWORK_CONNECTIVITY code, the same as the offline
                                        // branch.
                                        sendReply(svc, key, false, replyTo, ReplyError.NO_NETWORK_CONNECTIVITY.toString());
                                    }

                                } else {
                                    sendReply(svc, key, false, replyTo, ReplyError.NO_NETWORK_CONNECTIVITY.toString());
                                }
                                // The listener removes itself from the file obtained in onBind;
                                // listeners for other clients stay in place until they run.
                                svc.libraryFeedsFile.removeListener(this);
                            }

                        });
                        // Setting refreshRequested before fetch asks the watched file to refresh
                        // rather than rely only on cached content.
                        feedFetcher.refreshRequested = true;
                        feedFetcher.fetch(false);
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;

            }
        }

        /**
         * An unknown section is created as a library section and added as pending. A one-shot
         * observer then carries the finished update back to the client. A page key asks for more
         * items; without one the section is refreshed.
         */
        void updateSection(MessengerService svc, String key, String sectionId, String nextPageKey, Messenger target, Map<String, String> apiLibHeaders) {
            if (sectionId == null) {
                Logger2.main.warn("Invalid section id for: %s", key);
                sendReply(svc, key, false, target, ReplyError.INVALID_ARGUMENTS.toString());
                return;
            }
            Section section = FlipboardManager.getInstance().getUser().findSection(sectionId);
            if (section == null) {
                // section not yet in the personal library --> add it
                Logger2.main.warn("Adding section to Flipboard: " + key);
                section = new Section(sectionId, null, null, null, null, false);
                section.tocSection.setLibrarySection(true);

                FlipboardManager.getInstance().getUser().addPendingSection(section);

            }
            section.addObserver(new SectionUpdateListener(this, svc, target, key));
            if (nextPageKey != null) {
                SectionUpdater.loadMoreForSection(section, nextPageKey, apiLibHeaders);
            } else {
                SectionUpdater.refreshSectionWithParams(section, apiLibHeaders);
            }

        }

        /**
         * This must run on the UI thread. The reply always sets "responseKey" and "result", and
         * adds "errorMessage" only on failure. A RemoteException, for example when the client
         * process has died, is only logged.
         */
        static void sendReply(MessengerService svc, String responseKey, boolean result, Messenger target, String errorMessage) {
            ShareUtil.assertOnUiThread("MessengerService:reply");
            try {
                Message reply = Message.obtain(null, 3);
                reply.replyTo = svc.messenger;
                Bundle resultBundle = new Bundle();
                resultBundle.putString("responseKey", responseKey);
                resultBundle.putBoolean("result", result);
                if (!result) {
                    resultBundle.putString("errorMessage", errorMessage);
                }
                reply.setData(resultBundle);
                target.send(reply);
            } catch (RemoteException e) {
                log.warn("Message not recieved");
                Logger2.main.warnException(e);
            }

        }
    }

    public static Logger2 log = Logger2.getLogger("library server");
    /**
     * Registered clients, in the order they bound. The ArrayList allows duplicates, so a client
     * that registers twice appears twice.
     */
    ArrayList<Messenger> replyTargets = new ArrayList<>(1);
    Map<Messenger, Bundle> requestBundles = new ArrayMap<>();
    final Messenger messenger = new Messenger(new IncomingHandler(new WeakReference<>(this)));
    /**
     * Assigned in onBind and used by listeners to remove themselves, so onBind must have run
     * before a message 3 is processed.
     */
    WatchedFile libraryFeedsFile;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding starts a fetch of the feeds file, so it is likely to be ready before the first
        // update request.
        libraryFeedsFile = FlipboardManager.getInstance().getWatchedFile("externalLibraryFeeds.json");
        libraryFeedsFile.fetch(false);
        return messenger.getBinder();
    }
}
