/*
 * Keeps a local cached copy of a remote file, either a flap static file or an http URL, and tells
 * listeners when its contents are available. The constructor resolves the cache file and marks the
 * file ready if a downloaded copy or bundled asset exists. fetch decides from network state,
 * offline mode, readiness and the copy's age whether to download. handleResponse stores a new body
 * and its ETag and Last-Modified values for the next conditional request. After a fetch,
 * deliverContents hands the contents to every listener and notifyReady wakes awaitReady callers
 * and emits on readySubject. Failed fetches schedule one pending retry on the shared timer.
 */
package flipboard.service;

import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;
import android.text.format.DateUtils;
import android.util.Pair;

import flipboard.toolbox.ExtensionsKt;
import flipboard.toolbox.HashUtil;
import flipboard.toolbox.events.BufferedSubject;
import flipboard.toolbox.events.BaseSubscriber;
import flipboard.util.Logger2;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okio.Okio;
import okio.Sink;
import retrofit2.Response;
import rx.Observable;
import rx.functions.Func1;

/**
 * Pulls a file down from the URL specified by the given path and notifies
 * listeners when a new version has been found.
 */
public final class WatchedFile {
    /**
     * Taken from the FlipboardManager singleton when this class initializes, so that instance must
     * already exist.
     */
    static final Logger2 logger = FlipboardManager.getInstance().log;

    /** A listener of {@link WatchedFile} events. */
    public interface WatchedFileListener {
        /** Called when {@code path} is ready and the new {@code contents} to read from. */
        void onContent(String path, byte[] contents, boolean isChanged) throws IOException;
        /** Called when {@code path} was requested but failed to arrive. */
        void onFailure(String message);
        /** Called when {@code path} was requested but Flipboard was under maintenance. */
        void onServiceDown(String message);
    }

    /**
     * fetch refuses any static-file path that is not in this list.
     */
    public static final java.util.List<String> STATIC_FILES = Arrays.asList(new String[]{"contentGuide.json", "services.json",
            "config.json", "dynamicStrings.json", "trendingSearches.json", "externalLibraryFeeds.json", "apiClients.json",
            "firstLaunchFeedDirect.json"});
    /**
     * Maps a path to an asset shipped with the app; readContents reads the asset when no
     * downloaded copy exists, and resolveFile counts such paths as ready.
     */
    private static final Map<String, String> bundledPaths = new ArrayMap<>();
    static {
        // Files that ship with the app as assets
        bundledPaths.put("config.json", "config/config.json");
        bundledPaths.put("dynamicStrings.json", "config/dynamicStrings.json");
        bundledPaths.put("services.json", "config/services.json");
    }

    /** true if we've read the file at least once, even if it's just an old version. */
    public boolean ready;
    /** notified when the file is ready. */
    public BufferedSubject<WatchedFile> readySubject = new BufferedSubject<>();
    /** Any listeners that want file events. */
    final List<WatchedFileListener> listeners = new ArrayList<>();
    /** The remote path to fetch the file from. */
    final String path;
    /** The local file containing our most recent copy of the remote file. */
    private File file;
    /** Whether the remote file is a flap static file. */
    private boolean staticFile;
    /** A task to retry loading the file after a certain amount of time. */
    TimerTask retryTask;

    /** Set to true if somebody has requested this watched file be refetched. */
    public boolean refreshRequested;

    /**
     * The cache file is resolved at once, so file is set before any other method uses it.
     */
    WatchedFile(String path) {
        this.path = path;
        resolveFile();
    }

    /** Resolve the local file that holds our copy of the path. */
    private void resolveFile() {
        FlipboardManager fm = FlipboardManager.getInstance();
        String filePath = path;
        // Paths that flapApi.isSupportedLocale rejects must start with "http", or construction
        // fails with IllegalArgumentException.
        staticFile = fm.flapApi.isSupportedLocale(path);
        if (staticFile) {
            if (!fm.flapApi.isSupportedLocale(filePath)) {
                throw new IllegalArgumentException("flap static files must be one of Flap." + STATIC_FILES);
            }
            SharedPreferences prefs = fm.getPreferences();
            Locale currentLocale = Locale.getDefault();
            String language = currentLocale.getLanguage();
            String region = currentLocale.toString();
            String locale = FlapApi.toLocaleTag(language, region);
            if (filePath.equals("contentGuide.json")) {
                locale = prefs.getString("content_guide_language", locale);
                region = prefs.getString("content_guide_locale", region);
            }
            String flapVersion = fm.getFlapClient2().getVersion();
            // Locale, region and flap version are part of the name, so a change in any of them
            // points to a different cache file, which may not exist yet.
            filePath = path + "-" + locale + "-" + region + "-" + flapVersion;
        } else if (!filePath.startsWith("http")) {
            throw new IllegalArgumentException("Remote watched files must be either static flap files or valid urls. This is neither: " + filePath);
        }
        // The cache file name is the hash of the full path with "_1" appended, inside the app's
        // cache directory.
        String fileName = HashUtil.hash(filePath) + "_1";
        file = new File(fm.getCacheDir(), fileName);
        // A bundled asset counts as ready even with no download, because readContents can serve
        // it.
        boolean ready = file.exists() || bundledPaths.containsKey(path);
        setReady(ready);
    }

    public final File getFile() {
        return file;
    }

    /**
     * Add a listener for this file and call it with the current contents.
     */
    final void addListener(WatchedFileListener listener) {
        // Adding the same listener twice registers it once, but each call still delivers the
        // current contents.
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }

        // When the file is not ready, nothing is delivered now; the listener hears only from a
        // later deliverContents.
        if (ready) {
            try {
                byte[] contents = readContents();
                if (contents != null) {
                    setReady(true);
                    listener.onContent(path, contents, false);
                } else {
                    listener.onFailure("missing local file for: " + path);
                }
            } catch (IOException e) {
                // An IOException thrown by the listener's onContent deletes the local copy and
                // schedules a retry in 2 seconds.
                discardLocalCopy(e);
            }
        }
    }

    /**
     * Removes the {@link WatchedFileListener} from this watched file's
     * listener set if it currently exists.
     */
    public final void removeListener(WatchedFileListener listener) {
        listeners.remove(listener);
    }

    /** Update the path and reload the file. */
    public final void reload() {
        // The path is resolved again so a changed locale or version selects the matching cache
        // file before fetching.
        resolveFile();
        fetch(true);
    }

    /** Reload the file from the network, regardless of freshness. */
    public final void refresh() {
        // Clearing readiness makes fetch's freshness test pass whatever the file's age; a
        // connection is still required.
        setReady(false);
        fetch(true);
    }

    /** Indicates that somebody's requested we refresh this file. */
    public final void requestRefresh() {
        // Lets the next fetch run even in offline mode; fetch clears the flag when it ends.
        refreshRequested = true;
    }

    /** Reloads the file if the local copy is stale. */
    public final void checkForUpdates() {
        // Passing false means listeners are not called when no download happens.
        fetch(false);
    }

    /**
     * Waits for the file to be ready, but times out after 20 seconds.
     */
    public final synchronized void awaitReady() throws InterruptedException {
        // The loop recomputes the remaining time after every wake-up, so early or spurious
        // wake-ups still give a 20-second total. On timeout it returns without any error even if
        // the file is not ready.
        long waitStartTime = System.currentTimeMillis();
        long timeRemaining = 20000 - (System.currentTimeMillis() - waitStartTime);
        while(timeRemaining > 0 && !ready) {
            wait(timeRemaining);
            timeRemaining = 20000 - (System.currentTimeMillis() - waitStartTime);
        }
    }

    /**
     * Set the file readiness.
     */
    private synchronized void setReady(boolean ready) {
        // notifyAll runs only on a real change and wakes threads blocked in awaitReady; the method
        // is synchronized because wait and notify need the monitor.
        if(this.ready != ready) {
            this.ready = ready;

            notifyAll();
        }
    }

    /**
     * Fetch the file.
     */
    public final void fetch(final boolean isUserInitiated) {
        FlipboardManager flipboardManager = FlipboardManager.getInstance();
        boolean hasInternet = flipboardManager.getNetworkManager2().isConnected();
        boolean offlineMode = FlipboardManager.getInstance().getNetworkManager2().offlineMode;
        // On a metered network the interval is at least a day; for example, an interval of one
        // hour becomes 24 hours.
        long refetchInterval = FlipboardManager.getRefetchIntervalMillis();
        if(FlipboardManager.getInstance().getNetworkManager2().isMetered()) {
            refetchInterval = Math.max(refetchInterval, DateUtils.DAY_IN_MILLIS);
        }
        // A missing file reports a last-modified time of 0, so the difference is huge and a fetch
        // counts as possible.
        boolean refetchPossible = System.currentTimeMillis() - file.lastModified() >= refetchInterval;

        // Only fetch when online, not held back by offline mode, and the local copy is missing or stale
        if (hasInternet && !(offlineMode && !refreshRequested)  && (!ready || refetchPossible)) {
            // An invalid path makes fetch throw IllegalArgumentException to its caller before any
            // request is made.
            boolean isValidFile = true;
            if (staticFile) {
                if (!STATIC_FILES.contains(path)) {
                    logger.error("flap static files must be one of Flap.{SECTIONS,SERVICES,CONFIG,POPULAR_SEARCHES}_JSON");
                    isValidFile = false;
                }
            } else if (!path.startsWith("http")) {
                logger.error("Remote watched files must be either static flap files or valid urls. This is neither: " + path);
                isValidFile = false;
            }
            if (!isValidFile) {
                RuntimeException clientError = new IllegalArgumentException("Illegal static file: " + path);
                throw clientError;
            }
            // Both values are null when no local file exists, so that request is unconditional.
            Pair<String, String> cacheHeaders = getCacheHeaders();
            String etagHeader = cacheHeaders.first;
            String modifiedHeader = cacheHeaders.second;
            if (staticFile) {
                // Static files go through the flap client with the conditional-request values.
                Observable request = flipboardManager.getFlapClient2().fetchStaticFile2(path, etagHeader, modifiedHeader);
                Observable responseAsBoolean = request.map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        Response response = (Response) o;
                        // The response is reduced to handleResponse's boolean.
                        return handleResponse(response.code(), (ResponseBody) response.body(), response.headers(), WatchedFile.this);
                    }
                });
                responseAsBoolean.subscribe(new BaseSubscriber() {
                    @Override
                    public void onNext(Object saved) {
                        logger.info("%s: ready", path);
                        // onNext runs whether handleResponse returned true or false, so listeners
                        // are called with isChanged set to true in both cases.
                        deliverContents(true);
                        notifyReady();
                    }

                    @Override
                    public void onError(Throwable t) {
                        // When flap is down, every listener hears onServiceDown and the retry
                        // waits a full minute.
                        if (t instanceof FlapApi.FlapDownException) {
                            for (WatchedFileListener listener : listeners) {
                                listener.onServiceDown(t.getMessage());
                            }
                            scheduleRetry(60000L);
                        } else {
                            logger.debug("failed to load %s: %s", path, t.getMessage());
                            // Other errors retry after 60 seconds if a usable copy exists, or
                            // after 5 seconds if not.
                            scheduleRetry(ready ? 60000L : 5000L);
                        }
                    }
                });
            } else {
                FlapServiceClient flapClient = FlipboardManager.getInstance().getFlapClient2();
                Request.Builder builder = new Request.Builder();
                // These headers let the server answer 304 when the cached copy is still current.
                if (etagHeader != null) {
                    builder.addHeader("If-None-Match", etagHeader);
                }
                if (modifiedHeader != null) {
                    builder.addHeader("If-Modified-Since", modifiedHeader);
                }
                builder.url(path);
                FlipboardManager.Companion holder = FlipboardManager.Companion;
                // The shared client is copied through newBuilder, so adding the flap interceptor
                // leaves the shared client unchanged.
                OkHttpClient.Builder clone = FlipboardManager.getInstance().getNetworkManager2().httpClient.newBuilder();
                clone.interceptors().add(flapClient.clientInterceptor);
                // The call is wrapped in an observable, run through subscribeIo, executed by
                // ExecuteCallFunc, and its response passed to handleResponse.
                Observable request = Observable.just(clone.build().newCall(builder.build()));
                Observable executed = ExtensionsKt.subscribeIo(request).map((Func1) ExecuteCallFunc.INSTANCE);
                Observable responseAsBoolean = executed.map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        okhttp3.Response response = (okhttp3.Response) o;
                        return handleResponse(response.code(), response.body(), response.headers(), WatchedFile.this);
                    }
                });
                responseAsBoolean.subscribe(new BaseSubscriber() {
                    @Override
                    public void onNext(Object saved) {
                        logger.info("%s: ready", path);
                        deliverContents(true);
                        notifyReady();
                    }

                    @Override
                    public void onError(Throwable t) {
                        logger.debug("failed to load %s: %s", path, t.getMessage());
                        // Plain URL fetches have no service-down case; every error uses the same
                        // 60-second or 5-second retry.
                        scheduleRetry(ready ? 60000L : 5000L);
                    }
                });
            }
        } else if (isUserInitiated) {
            // When a user asks but no download is needed, the current contents go out with
            // isChanged false, so the caller still hears back.
            logger.debug("not fetching %s: ready=%s", path, ready, true);
            deliverContents(false);
            notifyReady();
        }
        // Cleared after either branch, before any network result arrives.
        refreshRequested = false;
    }

    /**
     * Reads the downloaded copy first, then the bundled asset, and returns null if there is
     * neither or reading fails.
     */
    public final byte[] readContents() {
        InputStream inputStream = null;
        byte[] contents;
        try {
            if (file.exists()) {
                logger.debug("Reading from downloaded version for " + path);
                inputStream = new FileInputStream(file);
            } else if (bundledPaths.containsKey(path)) {
                logger.debug("Reading bundled version for " + path);
                inputStream = FlipboardManager.getInstance().getAssets().open(bundledPaths.get(path));
            }
            if (inputStream != null) {
                // The buffer is sized from available(). readFully then fills it, and an early end
                // of stream comes out as an IOException, which returns null.
                int size = inputStream.available();
                contents = new byte[size];
                try {
                    new DataInputStream(inputStream).readFully(contents);
                } finally {
                    // The stream is closed in finally even when readFully fails.
                    inputStream.close();
                }
            } else {
                logger.error("failed to load %s", path);
                contents = null;
            }
        } catch (IOException e) {
            logger.error("failed to load %s", path);
            contents = null;
        }

        return contents;
    }

    /**
     * Mark the file as ready and emit a notification event.
     */
    final void notifyReady() {
        // Marks the file ready before emitting, so readySubject subscribers see ready set to true.
        setReady(true);
        readySubject.emit(this);
    }

    /**
     * Deliver the file contents to the listeners.
     */
    final void deliverContents(boolean isChanged) {
        String error;
        // A null read becomes an error message, so listeners get onFailure instead of onContent.
        byte[] contents = readContents();
        if (contents != null) {
            error = null;
        } else {
            error = "failed to load file: " + path;
        }

        try {
            // Readiness is set even when the contents could not be read.
            setReady(true);

            int listenerCount = listeners.size();
            // Listeners are called from the last index down to the first. An IOException from any
            // listener stops the loop, so lower-index listeners are skipped and the local copy is
            // discarded.
            while (--listenerCount >= 0) {
                WatchedFileListener listener = listeners.get(listenerCount);
                if(error != null) {
                    listener.onFailure(error);
                } else {
                    listener.onContent(path, contents, isChanged);
                }
            }
        } catch (IOException e) {
            discardLocalCopy(e);
        }
    }

    /**
     * Initiate a fetch in {@code delay} ms.
     */
    final synchronized void scheduleRetry(long delay) {
        // Offline mode schedules nothing. Only one retry can be pending; while one exists, later
        // calls keep its delay and are ignored.
        if(!FlipboardManager.getInstance().getNetworkManager2().offlineMode && retryTask == null) {
            retryTask = new TimerTask() {
                @Override
                public void run() {
                    fetch(false);

                    // retryTask is cleared under the same lock after fetch returns, so a later
                    // failure can schedule a new retry.
                    synchronized(WatchedFile.this) {
                        retryTask = null;
                    }
                }
            };

            FlipboardManager.getInstance().timer.schedule(retryTask, delay);
        }
    }

    /**
     * Reset the file readiness, delete the local copy and retry shortly.
     */
    private void discardLocalCopy(IOException e) {
        Logger2.main.error("Removing local copy of remote %s: exception=%E", path, e);

        // Clearing readiness and deleting the file makes the next fetch unconditional, since
        // getCacheHeaders sends no values without a local file.
        setReady(false);
        file.delete();

        // The 2-second delay is shorter than the network-failure delays.
        scheduleRetry(2000L);
    }

    /**
     * Observe the readiness of the file via the {@link BufferedSubject}.
     */
    public final Observable<WatchedFile> observe() {
        return readySubject.events();
    }

    private String etagKey() {
        // The preference key is unique to each path, so every watched file keeps its own ETag.
        return "ETag-" + path;
    }

    private String lastModifiedKey() {
        return "LastModified-" + path;
    }

    public final Pair<String, String> getCacheHeaders() {
        String etag = null;
        String lastModified = null;
        String etagKey = etagKey();
        String lastModifiedKey = lastModifiedKey();
        // Stored values are used only when the local file still exists; otherwise they would
        // validate a copy that is gone.
        if (file.exists()) {
            etag = FlipboardManager.getInstance().getPreferences()
                    .getString(etagKey, null);
            lastModified = FlipboardManager.getInstance().getPreferences()
                    .getString(lastModifiedKey, null);
        }
        return new Pair<>(etag, lastModified);
    }

    /**
     * Handles a response. A 304 refreshes the file's timestamp and returns false. A 418 or any
     * other non-200 throws Error. A 200 writes the body to the cache file, saves its headers and
     * returns true. An IOException is printed and gives false. The body is always closed.
     */
    public static boolean handleResponse(int code, ResponseBody body, Headers headers, WatchedFile watchedFile) {
        boolean saved = false;
        File finalLocation = watchedFile.file;
        File tempLocation = new File(finalLocation.toString() + ".new");
        try {
            if (code == 304) {
                // The new timestamp restarts the freshness interval; for example, with an interval
                // of one day, the next fetch is possible a day from now.
                finalLocation.setLastModified(System.currentTimeMillis());
            } else {
                if (code == 418) {
                    String reason = headers.get("X-Flipboard-Reason");
                    // An Error is not caught by the IOException handler below, so it leaves
                    // handleResponse after the body is closed.
                    throw new Error(reason == null ? "service down for maintenance" : reason);
                }

                if (code != 200 || body == null) {
                    String reason = body != null ? "unexpected http response: " + body.toString()
                            : "unexpected http response";
                    throw new Error(reason);
                }

                // Writing to a ".new" file first means a failed download never overwrites the
                // current copy.
                Sink out = Okio.sink(tempLocation);
                try {
                    body.source().readAll(out);
                } finally {
                    out.close();
                }

                // rename temp file to final file
                if (finalLocation.exists()) {
                    // The old file is deleted first, because File.renameTo may fail when the
                    // destination already exists.
                    finalLocation.delete();
                }
                if (!tempLocation.renameTo(finalLocation)) {
                    throw new Error("couldn't rename " + tempLocation + " to " + finalLocation);
                }
                SharedPreferences.Editor prefs = FlipboardManager.getInstance().getPreferences().edit();

                // put new headers
                String lastModified = headers.get("Last-Modified");
                // A response without the header removes the stored value, so an outdated validator
                // is never sent.
                if(lastModified != null) {
                    prefs.putString(watchedFile.lastModifiedKey(), lastModified);
                } else {
                    prefs.remove(watchedFile.lastModifiedKey());
                }

                // okhttp Headers.get ignores case, so "Etag" also matches "ETag".
                String etag = headers.get("Etag");
                if(etag != null) {
                    prefs.putString(watchedFile.etagKey(), etag);
                } else {
                    prefs.remove(watchedFile.etagKey());
                }

                // apply writes the preferences asynchronously; saved is set without waiting for
                // the write.
                prefs.apply();
                saved = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (body != null) {
                body.close();
            }
        }
        return saved;
    }
}
