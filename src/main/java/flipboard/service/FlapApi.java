/*
 * Builds and sends HTTP calls to a remote JSON API and reports each outcome to a callback. The
 * public methods near the top create one request object per call, fill its fields and submit it.
 * Each ApiRequest subclass then runs execute on an RxJava I/O thread. There it builds its URL with
 * buildApiUrl, sends it through the shared OkHttp client and parses the body with JsonParser.
 * buildApiUrl joins the changeable baseUrl, the user id, device and locale data, and caller
 * name/value pairs via appendParams. Requests that read the response inline clear their callback
 * in a finally block, so each such instance delivers at most one result.
 */
package flipboard.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import rx.Observable;

import rx.functions.Action1;

import rx.schedulers.Schedulers;

import flipboard.experiments.ExperimentLogger;
import flipboard.base.JsonParser;
import flipboard.base.JsonSerializationWrapper;
import flipboard.io.NetworkClient;
import flipboard.model.AdMetricValues;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;
import flipboard.model.SearchResultCategory;
import flipboard.model.SearchResultItem;
import flipboard.model.SearchResultStream;
import flipboard.model.SectionListResult;
import flipboard.model.UserInfo;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.StringFormatter;
import flipboard.toolbox.HashUtil;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.UrlUtil;
import flipboard.util.Logger2;
import flipboard.util.ShareUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FlapApi {
    /**
     * Shared by every request class for debug and error output. Many requests log the full request
     * URL, query included; ConvertTokenRequest, LoginWithTokenRequest and LoginRequestBase log
     * only the part before the '?'.
     */
    public static final Logger2 log = Logger2.getLogger("flap");

    /**
     * Used in the constructor to open the settings preferences and later by RetryingRequest to
     * look up the User-Agent pair.
     */
    final Context context;

    /**
     * Device type read once from the manager singleton at construction; it does not follow later
     * changes.
     */
    public final String clientId;
    /**
     * Not final: the preference listener set up in the constructor can replace it. buildApiUrl
     * reads it on every call, so only requests built after a change go to the new server.
     */
    String baseUrl;

    /**
     * Captured once when the instance is created. buildApiUrl and buildUrl read udid and tuuid
     * from it, and loginWithToken takes the current user from it.
     */
    private final FlipboardManager flipboardManager = FlipboardManager.getInstance();

    /**
     * Reads the server base URL from the private settings preferences and falls back to the
     * built-in default when the stored value does not parse. It then registers a listener so later
     * edits to that preference reach baseUrl.
     */
    FlapApi(final Context context) {
        this.context = context;
        clientId = FlipboardManager.getInstance().getDeviceType();
        final SharedPreferences sharedPref = context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);
        // The second argument is the value used when the key was never stored.
        this.baseUrl = sharedPref.getString("server_baseurl", "https://api.example");

        // OkHttp's HttpUrl.parse returns null for anything that is not a well-formed http or https
        // URL. In that case the user sees a long toast and the default replaces the stored value
        // for this instance only; the preference itself is left as it was.
        if (okhttp3.HttpUrl.parse(this.baseUrl) == null) {
            Toast.makeText(FlipboardManager.getInstance().appContext,
                    "Your custom base url configuration is invalid",
                    Toast.LENGTH_LONG).show();
            this.baseUrl = "https://api.example";
        }
        // Only the "server_baseurl" key matters; changes to any other key in the same preferences
        // file are ignored.
        sharedPref.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // A changed value is copied in without the HttpUrl check the constructor performs.
                if (key.equals("server_baseurl"))
                    baseUrl = sharedPreferences.getString("server_baseurl", "https://api.example");
            }
        });
    }

    /**
     * Fills a LoginRequest and submits it, so this returns at once and the callback fires later on
     * an I/O thread. keepSignedIn is forced to true, so the forgetCurrentAccount pair is always
     * sent. LoginRequestBase moves the password out of the URL into the POST body.
     */
    public final void login(final UserSessionManager userSession, final String username, final String password, final LoginCallback callback) {
        LoginRequest request = new LoginRequest(userSession);
        request.callback = callback;
        request.username = username;
        request.password = password;
        request.keepSignedIn = true;
        request.submit();
    }

    /**
     * Unlike the other entry points, it takes the session from the manager's current user rather
     * than from a parameter. It returns the started request; by then execute may already be
     * running.
     */
    public final LoginWithTokenRequest loginWithToken(final String service, final String accessToken, final Callback<UserInfo> callback) {
        return new LoginWithTokenRequest(flipboardManager.getUser()).start(service, accessToken, "/v1/flipboard/loginWithToken", callback);
    }

    /**
     * The callback is set to null, which makes this fire-and-forget: RemoveServiceRequest checks
     * for a null callback right after the call returns and stops there.
     */
    public final void removeService(final UserSessionManager userSession, final String service) {
        RemoveServiceRequest request = new RemoveServiceRequest(userSession);
        request.service = service;
        request.callback = null;
        request.submit();
    }

    /**
     * Submits a like or unlike, chosen by the flag. Each key in paramBundle becomes an extra query
     * pair. A server reply asking for relogin is routed to callback.showRelogin instead of
     * onError.
     */
    public final void likeItem(final UserSessionManager userSession, boolean like, final FeedItem item, final Bundle paramBundle, final ReloginCallback callback) {
        new LikeRequest(userSession, item).start(like, paramBundle, callback);
    }

    /**
     * The ids in notItemIds are sent as repeated oid query pairs. The endpoint is passed
     * explicitly even though CommentaryRequest starts with the same default.
     */
    public final void getCommentary(final UserSessionManager userSession, List<String> notItemIds, CommentaryCallback callback) {
        new CommentaryRequest(userSession).start(notItemIds, "/v1/social/commentary", callback);
    }

    /**
     * /v1/social/compose
     * /v1/social/shareWithComment
     *
     * @param oid 可以为空
     * @param sourceURL 可以为空
     */
    public final void composeMessage(String oid, String comment, String service, List<String> targets, String sourceURL, Section section, final ReloginCallback callback) {
        // A null oid sends a plain compose; a non-null oid switches ComposeRequest to the
        // shareWithComment route and sends it as the oid pair. The session is taken from the
        // manager's current user.
        new ComposeRequest(FlipboardManager.getInstance().getUser(), oid, section).start(comment, service, targets, sourceURL, callback);
    }

    public final void getSectionLists(final UserSessionManager userSession, final ConfigService service, String pageKey, SectionListCallback callback) {
        // The path comes from the service's subsectionMethodName, to which SectionListsRequest
        // adds a leading slash. A null pageKey is left out of the URL.
        new SectionListsRequest(userSession).start(service.subsectionMethodName, pageKey, callback);
    }

    public final ShareListsRequest getShareLists(final UserSessionManager userSession, final ConfigService service, final SectionListCallback callback) {
        // Always requests the first page: ShareListsRequest.start sets pageKey to null. The
        // started request is returned to the caller.
        return new ShareListsRequest(userSession).start(service, callback);
    }

    /**
     * 将Item设置为已读
     */
    public final void markRead(final UserSessionManager userSession, final String sectionId, final String service, final Collection<FeedItem> items, final Callback<Map<String, Object>> callback) {
        // An empty collection sends nothing and never calls the callback, so callers must not wait
        // on it in that case. A null collection throws NullPointerException here.
        if (items.size() > 0) {
            new MarkReadRequest(userSession).startRead(sectionId, service, items, callback);
        }
    }

    /**
     * 将Item设置为未读
     */
    public final void markUnread(final UserSessionManager userSession, final String sectionId, final Collection<FeedItem> items, final Callback<Map<String, Object>> callback) {
        // Same empty-collection rule as markRead. No service is passed, so the unread request
        // carries no service pair.
        if (items.size() > 0) {
            new MarkReadRequest(userSession).startUnread(sectionId, items, callback);
        }
    }

    public final void saveItem(final UserSessionManager userSession, final String service, final FeedItem item, final Callback<Map<String, Object>> callback) {
        // The item's source URL, title and id are read on the I/O thread when the request runs,
        // not at this call.
        new SaveItemRequest(userSession).start(service, item, callback);
    }

    public final void removeContributor(final String magazineId, final String contributorId, final Callback<Map<String, Object>> callback) {
        // Like composeMessage, it uses the manager's current user rather than a caller-supplied
        // session.
        new RemoveContributorRequest(FlipboardManager.getInstance().getUser()).start(magazineId, contributorId, callback);
    }

    public final void promoteToCover(final UserSessionManager userSession, final String magazineId, final FeedItem item, final Callback<Map<String, Object>> callback) {
        // A null item is allowed and makes PromoteCoverRequest send an empty coverItemId value
        // instead of an item id.
        new PromoteCoverRequest(userSession).start(magazineId, item, callback);
    }

    public final void getApiToken(final UserSessionManager userSession, final String clientId, final Callback<Map<String, Object>> callback) {
        // The clientId parameter shadows the field of the same name; the value passed here is the
        // one sent as client_id.
        new ApiTokenRequest(userSession).start(clientId, callback);
    }

    public final void shareItem(final UserSessionManager userSession, final FeedItem item, final Callback<Map<String, Object>> callback) {
        // The item is bound at construction. On success ShareItemRequest also logs an ad share
        // impression when the item carries ad metrics.
        new ShareItemRequest(userSession, item).start(callback);
    }

    public final void reserveUrl(final UserSessionManager userSession, final Callback<Map<String, Object>> callback) {
        // Takes no arguments beyond the session; the response map goes to the callback as-is when
        // its success flag is true.
        new ReserveUrlRequest(userSession).start(callback);
    }

    /**
     * Construct a URL with all the standard request params.
     */
    public final String buildUrl(String url, final UserSessionManager userSession) {
        // The url argument must not already contain a query, because the standard parameters are
        // appended after a literal '?'. The 128 is only an initial capacity; the builder grows
        // past it.
        StringBuilder sb = new StringBuilder(128);
        sb.append(url);
        final Locale locale = Locale.getDefault();
        final String lang = locale.getLanguage(); // example 'en'
        final String localeString = locale.toString(); // example 'en_US'
        // Chinese locales are collapsed into a script tag; every other locale sends just its
        // language code. See toLocaleTag.
        final String localeTag = toLocaleTag(lang, localeString);
        // Screen size is formatted with one decimal, so 5.46 inches becomes 5.5. Device, lang and
        // locale values are URL-encoded; udid, tuuid and version are inserted as they are.
        sb.append(StringFormatter.format("?udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s" +
                        "&screensize=%.1f",
                flipboardManager.udid, flipboardManager.tuuid,
                FlipboardManager.getInstance().getFlapClient2().getVersion(), UrlUtil.encode(FlipboardManager.getInstance().getFlapClient2().getDevice()),
                UrlUtil.encode(localeTag), UrlUtil.encode(localeString), FlipboardManager.getInstance().getScreenInches()));
        // Sessions without an account get no userid pair at all, unlike buildApiUrl, which always
        // sends one and uses 0 for a null session.
        if (!userSession.hasNoFlipboardAccount()) {
            sb.append("&userid=");
            sb.append(userSession.userId);
        }
        return sb.toString();
    }

    /**
     * ### return a locale tag from the given lang and full locale specification.
     */
    public static String toLocaleTag(String lang, String fullLocale) {
        // Both arguments come from the same Locale. Examples: "zh_TW" and "zh_HK" give "zh-Hant";
        // "zh_CN" or plain "zh" gives "zh-Hans"; "en_US" with lang "en" gives "en". fullLocale
        // must not be null.
        if (fullLocale.startsWith("zh")) {
            return fullLocale.equals("zh_TW") || fullLocale.equals("zh_HK")
                    ? "zh-Hant"
                    : "zh-Hans";
        } else {
            return lang;
        }
    }

    /**
     * Returns true only if the exact string is in WatchedFile.STATIC_FILES; no normalisation such
     * as case folding is applied first.
     */
    public static boolean isSupportedLocale(String locale) {
        return WatchedFile.STATIC_FILES.contains(locale);
    }

    /**
     * Builds base URL, API path, user id path segment and the standard query, then appends the
     * caller's pairs. For apiName "/v1/social/share" and user id 42 it yields base +
     * "/v1/social/share/42?userid=42&udid=…&jobid=…". A null session puts 0 in both the path and
     * the userid pair.
     */
    public final String buildApiUrl(final String apiName, final UserSessionManager userSession, Object... params) {
        SharedPreferences sharedPreferences = FlipboardManager.getInstance().getPreferences();
        final Locale locale = Locale.getDefault();
        final String lang = locale.getLanguage(); // example 'en'
        final String localeString = locale.toString(); // example 'en_US'
        // The content-guide locale comes from a preference and falls back to the device locale
        // string when that preference is unset.
        final String contentGuideLocale = sharedPreferences.getString("content_guide_locale", localeString);
        // A fresh job id is generated for every URL built, so two URLs for the same call differ in
        // jobid.
        String jobId = FlipboardManager.getInstance().getNetworkManager2().generateJobId();
        String localeTag = FlapApi.toLocaleTag(lang, localeString);

        StringBuilder sb = new StringBuilder(128);
        // Uses the same format fields as buildUrl, plus locale_cg and the userid first. jobid is
        // added with String.format and is not URL-encoded.
        sb.append(baseUrl).append(apiName).append("/").append(userSession == null ? 0 : userSession.userId).append(
                StringFormatter.format("?userid=%s&udid=%s&tuuid=%s&ver=%s&device=%s" +
                                "&lang=%s&locale=%s&screensize=%.1f" +
                                "&locale_cg=%s",
                        userSession == null ? 0 : userSession.userId, flipboardManager.udid, flipboardManager.tuuid,
                        FlipboardManager.getInstance().getFlapClient2().getVersion(), UrlUtil.encode(FlipboardManager.getInstance().getFlapClient2().getDevice()),
                        UrlUtil.encode(localeTag),
                        UrlUtil.encode(localeString), FlipboardManager.getInstance().getScreenInches(),
                        UrlUtil.encode(contentGuideLocale))
        ).append(String.format("&jobid=%s", jobId));

        // The extra pairs always follow jobid, so callers never add the '?' themselves.
        return appendParams(sb, params);
    }

    // Params come as name/value pairs; a Boolean before a pair decides whether the pair is sent.
    private static String appendParams(final StringBuilder sb, final Object... params) {
        // Example: ("a", 1, false, "b", 2, "c", null, true, "d", list of x and y) yields
        // "&a=1&d=x&d=y". "a" is sent; false skips the whole "b" pair; the null value of "c" is
        // dropped; true lets "d" through. params must match this layout: a name with no following
        // value reads past the end and throws ArrayIndexOutOfBoundsException.
        int i = 0;
        while (i < params.length) {
            Object name = params[i++];
            if (name instanceof Boolean) {
                if (Boolean.FALSE.equals(name)) {
                    i += 2;
                    continue;
                }
                // After a true guard, the name is the next element. A Boolean in a value slot is
                // not a guard and is sent as "true" or "false".
                name = params[i++];
            }
            Object value = params[i++];
            if (value != null) {
                // Arrays and Lists expand into one pair per element under the same name. Each
                // element's toString is encoded; a null element throws NullPointerException.
                if (value instanceof Object[]) {
                    for (Object item : (Object[]) value) {
                        sb.append("&").append(name).append('=').append(UrlUtil.encode(item.toString()));
                    }
                } else if (value instanceof List) {
                    for (Object item : (List) value) {
                        sb.append("&").append(name).append('=').append(UrlUtil.encode(item.toString()));
                    }
                } else {
                    // Only values are URL-encoded; names are appended as given, so callers must
                    // pass names that are already URL-safe.
                    sb.append("&").append(name).append('=').append(UrlUtil.encode(value.toString()));
                }
            }
        }
        return sb.toString();
    }

    // Drops the query part of a URL so that credentials in it are not logged.
    private static String withoutQuery(final String url) {
        if (url == null) {
            return null;
        }
        final int queryStart = url.indexOf('?');
        return queryStart >= 0 ? url.substring(0, queryStart) : url;
    }

    /**
     * Blocks the calling thread until the reply is read; every caller in this file runs it from
     * execute, which is already on an I/O thread. It leaves the callback field of the caller
     * untouched.
     */
    static void requestMap(final Callback<Map<String, Object>> callback, final String url) {
        try {
            final NetworkClient nc = FlipboardManager.getInstance().getNetworkManager2();
            final okhttp3.Response response = nc.httpClient.newCall(
                    NetworkClient.defaultRequestBuilder().url(url)
                            .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                            .build())
                    .execute();
            // Any status other than 200 ends here, redirects not followed by the client and 204
            // included, with the status message passed to onError.
            if (response.code() != 200) {
                callback.onError("Unexpected response from flap: " + response.message());
                return;
            }
            // The whole body is parsed as a generic map, which is also what reaches onSuccess.
            final Map<String, Object> result =
                    JsonParser.fromJson(nc.openResponseStream(response), Map.class);
            if (result != null) {
                // A missing "success" key counts as false. The error text is the "errormessage"
                // value, which may itself be null if the server omits it.
                if (StringUtil.getBoolean(result, "success", false)) {
                    callback.onSuccess(result);
                } else {
                    callback.onError(StringUtil.getString(result, "errormessage"));
                }
            } else {
                callback.onError("Unexpected null response for: " + url);
            }
        } catch (IOException e) {
            log.errorException(e);
            callback.onError("unexpected exception: " + e);
        }
    }

    /**
     * Result contract shared by most requests. Both methods are called on the I/O thread that ran
     * the request, not the Android main thread, so UI work inside them must be posted to the main
     * thread.
     */
    public interface Callback<T> {
        void onError(String message);

        void onSuccess(T data);
    }

    /**
     * Turns plain errors into onFailure(1100, -1, message); onError is final, so subclasses cannot
     * change that mapping. Subclasses supply onFailure and onSuccess. LoginRequestBase calls
     * onFailure directly with the server's own codes when the server rejects a login.
     */
    public abstract static class LoginCallback implements Callback<UserInfo> {
        @Override
        public final void onError(String message) {
            onFailure(1100, -1, message);
        }

        public void onMaintenance() {
            // Sent by LoginRequestBase on HTTP 418. It reports the same 1100 and -1 codes as
            // onError but with a fixed message. It is not final, so it can be overridden.
            onFailure(1100, -1, "Down for maintenance");
        }

        public abstract void onFailure(int errorCode, int loginDetailsErrorCode, String errorMessage);
    }

    /**
     * An IOException with a fixed message. The constructor is package-private, so only code in
     * this package can create one.
     */
    public static final class FlapDownException extends IOException {
        FlapDownException() {
            super("flap service down");
        }
    }

    /**
     * Base of all requests. Subclasses store their inputs in fields, usually in a start method,
     * and then call submit; execute runs later on a background thread and reads those fields. The
     * account is fixed at construction and may be null, which buildApiUrl turns into user id 0.
     */
    public static abstract class ApiRequest implements Action1 {
        final UserSessionManager account;

        protected ApiRequest(UserSessionManager userSession) {
            this.account = userSession;
        }

        protected abstract void execute();

        public final void submit() {
            // Returns at once. Observable.just emits the request itself, and
            // subscribeOn(Schedulers.io()) moves that emission onto RxJava's I/O pool, where call
            // runs execute. Each submit issues a new network call, so calling it twice sends the
            // request twice.
            Observable.just((Object) this).subscribeOn(Schedulers.io()).subscribe(this);
        }

        @Override
        public void call(Object value) {
            // Ignores the emitted value, which is always this request, and runs the subclass's
            // execute on the I/O thread.
            execute();
        }
    }

    /**
     * Sends an arbitrary ready-made URL through RetryingRequest's retry loop. As an inner class it
     * needs an enclosing FlapApi, whose context supplies the User-Agent.
     */
    public final class RawUrlRequest extends RetryingRequest {
        String url;
        /** A tracking ping: only its delivery matters, not its response. */
        boolean tracking;

        RawUrlRequest(final UserSessionManager userSession) {
            super(userSession);
        }

        public final RawUrlRequest withUrl(final String url) {
            this.url = url;
            // The URL is stored before submit, so the background execute always sees it through
            // getUrl.
            super.submit();
            return this;
        }

        @Override
        protected final String getUrl() {
            return url;
        }
    }

    /**
     * Integer codes selecting how SectionSearchRequest builds and parses a search. Any value other
     * than TYPE_MEDIUM, TYPE_MEDIUM2 or TYPE_MEDIUM2_SEE_MORE, TYPE_QUERY included, gives a plain
     * query search.
     */
    public static final class SearchType {
        public static final int TYPE_QUERY = 1;
        public static final int TYPE_MEDIUM = 2;
        public static final int TYPE_MEDIUM2 = 3;
        public static final int TYPE_MEDIUM2_SEE_MORE = 4;
        private static final int[] VALUES = {TYPE_QUERY, TYPE_MEDIUM, TYPE_MEDIUM2, TYPE_MEDIUM2_SEE_MORE};

        protected SearchType() {
        }
    }

    /**
     * Asks the server for an API token tied to the given client id and hands the reply map to the
     * callback through requestMap.
     */
    private final class ApiTokenRequest extends ApiRequest {
        Callback<Map<String, Object>> callback;
        String clientId;

        ApiTokenRequest(final UserSessionManager userSession) {
            super(userSession);
        }

        public final ApiTokenRequest start(String clientId, final Callback<Map<String, Object>> callback) {
            log.debug("requesting api token");
            this.clientId = clientId;
            this.callback = callback;
            super.submit();
            return this;
        }

        @Override
        protected final void execute() {
            // client_id is the value passed to start, which may differ from the outer clientId
            // field.
            final String url = buildApiUrl("/v1/users/getApiToken", account, "client_id", clientId);
            log.debug("flap.geAPIToken: url=%s", url);
            requestMap(callback, url);
        }
    }

    /**
     * Exchanges a token through the server and delivers the reply map through requestMap.
     */
    public final class ConvertTokenRequest extends ApiRequest {

        private String token;

        Callback<Map<String, Object>> callback;

        public ConvertTokenRequest(final UserSessionManager userSession) {
            super(userSession);
        }

        public final ConvertTokenRequest start(final String token, final Callback<Map<String, Object>> callback) {
            log.debug("converting oauth token");
            this.token = token;
            this.callback = callback;
            super.submit();
            return this;
        }

        @Override
        protected final void execute() {
            final String url = buildApiUrl("/v1/users/convertToken", account, "token", token);
            // Only the part before '?' is logged, so the token, which travels in the query, stays
            // out of the log.
            log.debug("flap.convertToken: url=%s", withoutQuery(url));
            requestMap(callback, url);
        }
    }

    /**
     * Asks the server about a source magazine URL and reports the reply map. A null
     * sourceMagazineUrl is simply left out of the URL by appendParams.
     */
    public final class SourceMagazineUrlRequest extends ApiRequest {
        private String sourceMagazineUrl = null;
        Callback<Map<String, Object>> callback;

        public SourceMagazineUrlRequest(final UserSessionManager userSession) {
            super(userSession);
        }

        public final SourceMagazineUrlRequest start(String sourceMagazineUrl, final Callback<Map<String, Object>> callback) {
            log.debug("Constructor request sourceMagazineURL for %s", sourceMagazineUrl);
            this.sourceMagazineUrl = sourceMagazineUrl;
            this.callback = callback;
            super.submit();
            return this;
        }

        @Override
        protected final void execute() {
            final String url = buildApiUrl("/v1/users/sourceMagazineURL", account, "url", this.sourceMagazineUrl);
            log.debug("request sourceMagazinURL url: flapurl=%s", url);

            try {
                final NetworkClient nc = FlipboardManager.getInstance().getNetworkManager2();
                // GET with a null body is OkHttp's plain GET. It sends no form Content-Type
                // header, unlike most requests here.
                final okhttp3.Response response = nc.httpClient.newCall(
                        NetworkClient.defaultRequestBuilder().url(url)
                                .method("GET", (okhttp3.RequestBody) null)
                                .build())
                        .execute();
                if (response.code() != 200) {
                    callback.onError("Unexpected response from flap: " + response.message());
                    return;
                }
                final Map<String, Object> result =
                        JsonParser.fromJson(nc.openResponseStream(response), Map.class);
                if (result != null) {
                    if (StringUtil.getBoolean(result, "success", false)) {
                        callback.onSuccess(result);
                    } else {
                        callback.onError(StringUtil.getString(result, "errormessage"));
                    }
                } else {
                    callback.onError("Unexpected null response from flap");
                }
            } catch (IOException e) {
                log.errorException(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                // Runs on every path, early non-200 return included, so this instance never calls
                // back twice.
                callback = null;
            }
        }
    }

    /**
     * Fetches the user's share lists for one service and parses them into a SectionListResult.
     * Unlike requestMap-based requests, it does not look at a success flag.
     */
    public final class ShareListsRequest extends ApiRequest {
        ConfigService service;
        String pageKey;
        SectionListCallback callback;

        ShareListsRequest(final UserSessionManager userSession) {
            super(userSession);
        }

        public final ShareListsRequest start(final ConfigService service, final SectionListCallback callback) {
            this.service = service;
            // Always null here, which drops the pageKey pair from the URL, so only the first page
            // is requested.
            this.pageKey = null;
            this.callback = callback;
            super.submit();
            return this;
        }

        @Override
        protected final void execute() {
            // service.id is read on the I/O thread, so the ConfigService must stay valid until the
            // request runs.
            final String url = buildApiUrl("/v1/social/getMyShareLists", account, "service", service.id, "pageKey", pageKey);
            log.debug("flap.shareLists: url=%s", url);
            try {
                final NetworkClient nc = FlipboardManager.getInstance().getNetworkManager2();
                final okhttp3.Response response = nc.httpClient.newCall(
                        NetworkClient.defaultRequestBuilder()
                                .url(url)
                                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                                .build())
                        .execute();
                if (response.code() != 200) {
                    callback.onError("Unexpected response from flap: " + response.message());
                    return;
                }
                final SectionListResult result =
                        JsonParser.fromJson(nc.openResponseStream(response), SectionListResult.class);
                callback.onSuccess(result);
            } catch (IOException e) {
                log.errorException(e);
                callback.onError("Unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }

    }

    /**
     * Deletes the magazine named by magazineId as the "target" pair; the outcome arrives through
     * requestMap.
     */
    public final class DeleteMagazineRequest extends ApiRequest {

        private String magazineId;
        Callback<Map<String, Object>> callback;

        public DeleteMagazineRequest(final UserSessionManager userSession) {
            super(userSession);
        }

        public final DeleteMagazineRequest start(final String magazineId, final Callback<Map<String, Object>> callback) {
            log.debug("deleting magazine %s", magazineId);
            this.magazineId = magazineId;
            this.callback = callback;
            super.submit();
            return this;
        }

        @Override
        protected final void execute() {
            final String url = buildApiUrl("/v1/curator/destroyMagazine", account, "target", magazineId);
            log.debug("flap.deleteMagazine: url=%s", url);
            requestMap(callback, url);
        }
    }

    /**
     * ### Remove an item from a magazine.
     */
    public final class RemoveMagazineItemRequest extends ApiRequest {
        private String itemId;
        private String magazineId;
        Callback<Map<String, Object>> callback;
        private String sourceUrl;

        public RemoveMagazineItemRequest(final UserSessionManager userSession) {
            super(userSession);
        }

        /**
         * Copies the item's id and source URL at call time, so later changes to the item do not
         * affect the request. item must not be null, because getTitle is called for the log line.
         */
        public final RemoveMagazineItemRequest start(final String magazineId, final FeedItem item, final Callback<Map<String, Object>> callback) {
            log.debug("Removin item %s from magazine %s", item.getTitle(), magazineId);
            this.magazineId = magazineId;
            this.itemId = item.getId();
            this.sourceUrl = item.getSourceURL();
            this.callback = callback;
            super.submit();
            return this;
        }

        @Override
        protected final void execute() {
            // The server receives the source URL, the item id as oid and the magazine id as
            // target; null values among them are omitted.
            final String url = buildApiUrl("/v1/social/destroy", account, "url", this.sourceUrl, "oid", this.itemId, "target", this.magazineId);
            log.debug("flap.removeItemFromMagazine: url=%s", url);
            requestMap(callback, url);
        }
    }


    /**
     * 编辑Magazine的信息
     */
    final class EditMagazineRequest extends ApiRequest {
        Callback<Map<String, Object>> callback;
        private String magazineId;
        private MagazineVisibility visibility;
        private String title;
        private String description;
        private String category;
        private boolean contributorsCanInvite;

        EditMagazineRequest(final UserSessionManager userSession) {
            super(userSession);
        }

        /**
         * Stores every field before submit, so execute on the I/O thread sees a complete set.
         * description and category may be null; execute then drops their key and value entries.
         */
        public final EditMagazineRequest start(final String magazineId, final MagazineVisibility visibility, final String title, final String description, final String category, boolean contributorsCanInvite, final Callback<Map<String, Object>> callback) {
            log.debug("Editing magazine %s, title: %s, description: %s, visibility: %s, category %s",
                    magazineId, title, description, visibility, category);
            this.magazineId = magazineId;
            this.visibility = visibility;
            this.title = title;
            this.description = description;
            this.callback = callback;
            this.category = category;
            this.contributorsCanInvite = contributorsCanInvite;
            super.submit();
            return this;
        }

        @Override
        protected final void execute() {
            // Keys and values are sent as two repeated lists rather than as key=value pairs. The
            // same guard, description != null or category != null, precedes both the key entry and
            // the value entry, so a null field removes its key and its value together. Visibility
            // and the boolean are sent through their toString.
            final String url = buildApiUrl(
                    "/v1/curator/editMagazine", account,
                    "target", magazineId,
                    "key", "magazineVisibility",
                    "key", "title",
                    description != null, "key", "description",
                    "key", "magazineContributorsCanInviteOthers",
                    category != null, "key", "magazineCategory",
                    "value", visibility,
                    "value", title,
                    description != null, "value", description,
                    category != null, "value", category,
                    "value", contributorsCanInvite
            );
            log.debug("flap.editMagazine: url=%s", url);
            requestMap(callback, url);
        }
    }

    /**
     * "/v1/curator/createMagazine",  ("Create a magazine for a user")
     */
    public final class CreateMagazineRequest extends ApiRequest {
        Callback<Map<String, Object>> callback;
        private String description;
        private String link;
        private String category;
        private MagazineVisibility visibility;
        private String title;

        public CreateMagazineRequest(final UserSessionManager userSession) {
            super(userSession);
        }

        /**
         * description and category are always null from this path, so execute never sends them;
         * only visibility, title and link can reach the server.
         */
        public final CreateMagazineRequest start(final String title, final MagazineVisibility visibility, final String link, final Callback<Map<String, Object>> callback) {
            log.debug("Create magazine with title \"%s\", description \"%s\" and visibility \"%s\"", title, null, visibility);
            this.title = title;
            this.description = null;
            this.visibility = visibility;
            this.callback = callback;
            this.category = null;
            this.link = link;
            super.submit();
            return this;
        }

        @Override
        protected final void execute() {
            // appendParams omits the null description and category, and a null link too, so the
            // URL carries only the non-null pairs.
            final String url = buildApiUrl("/v1/curator/createMagazine", account, "magazineVisibility", visibility, "title", title, "description", description, "magazineCategory", category, "link", this.link);
            log.debug("flap.createMagazine: url=%s", url);
            requestMap(callback, url);
        }
    }

    /**
     * Sends a URL supplied by a subclass, retrying on server errors. It has no callback, so the
     * outcome is seen only in the log. Subclasses are inner classes and need the enclosing
     * instance's context for the User-Agent.
     */
    public abstract class RetryingRequest extends ApiRequest {

        /**
         * Set to false by the only constructor, so the body is never parsed in execute.
         */
        private final boolean parseFlint;

        /**
         * Public and false by default. While false, each attempt adds the form Content-Type header
         * and may turn into a POST carrying experiment names.
         */
        public boolean abTest = false;

        protected abstract String getUrl();

        RetryingRequest(final UserSessionManager userSession) {
            super(userSession);
            this.parseFlint = false;
        }

        @Override
        protected final void execute() {
            // Read once; every retry sends the same URL, jobid included.
            String url = getUrl();
            try {
                // attempt counts responses received plus one and delay is in milliseconds. Trace:
                // 5xx on the first call gives attempt 2, a 1000 ms sleep and a retry; 5xx again
                // gives attempt 3, a 2000 ms sleep and a retry; a third 5xx gives attempt 4, which
                // stops retrying. At most three calls are made.
                int attempt = 1;
                int delay = 1000;
                while (true) {
                    log.debug("URL %s", url);

                    final NetworkClient nc = FlipboardManager.getInstance().getNetworkManager2();
                    final okhttp3.Request.Builder requestBuilder = NetworkClient.defaultRequestBuilder().url(url);

                    // A new builder is made on every pass, so headers and body do not pile up
                    // across retries.
                    if (!abTest) {
                        requestBuilder.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                        final okhttp3.FormBody.Builder formBuilder = new okhttp3.FormBody.Builder();
                        final String abTestPAram = ExperimentLogger.getExperiments();
                        // The experiment names are comma-separated; each becomes its own ab_test
                        // form field. With none, no body is attached and the request stays an
                        // OkHttp GET.
                        if (!StringUtil.isEmpty(abTestPAram)) {
                            String[] splitAB = abTestPAram.split(",");
                            for (String s : splitAB) {
                                formBuilder.add("ab_test", s);
                            }
                            requestBuilder.method("POST", formBuilder.build());
                        }
                    }
                    // Only the first element of the pair is used, and only when it is non-null; it
                    // is passed through ShareUtil.sanitizeUserAgent before going into the header.
                    final String userAgent = (String) DisplayUtil.getUserAgentPair(context).first;
                    if (userAgent != null) {
                        requestBuilder.header("User-Agent", ShareUtil.sanitizeUserAgent(userAgent));
                    }
                    // A network failure throws here and reaches the outer catch, so I/O errors are
                    // not retried; only 5xx responses are.
                    final okhttp3.Response response = nc.httpClient.newCall( requestBuilder.build()) .execute();

                    // Incremented before the status check, so the limit test below sees the number
                    // of the attempt that would come next.
                    attempt++;

                    try {
                        // Covers 500 through 599 only. A failed sleep is logged and the retry goes
                        // ahead right away.
                        if (response.code() >= 500 && response.code() < 600 && attempt <= 3) {
                            try {
                                log.info("RETRY attempt %s after %s ms: %s", attempt, delay, url);
                                Thread.sleep(delay);
                                delay *= 2;
                            } catch (Throwable ex) {
                                Logger2.main.warnException(ex);
                            }
                            continue;
                        }
                        if (response.code() != 200) {
                            new StringBuilder("Unexpected response: ").append(response.message());
                            return;
                        }
                        if (parseFlint) {
                            JsonParser.fromJson(nc.openResponseStream(response), FlintObject.class);
                        }
                        return;
                    } finally {
                        // finally runs even on the continue above, so each response is closed
                        // before the next attempt opens another.
                        response.close();
                    }
                }
            } catch (Exception e) {
                // Catches every Exception, runtime ones included, so a failure in this request
                // never escapes to the RxJava subscriber.
                log.errorException(e);
                new StringBuilder("unexpected exception: ").append(e);
            }
        }
    }

    /**
     * Has no start method: query, callback, requestId, searchType and seeMore are assigned
     * directly before submit. It reports either category lists or a stream of single items, then
     * onComplete; requestId is passed back so the caller can match replies to the search that made
     * them.
     */
    final class SectionSearchRequest extends ApiRequest {
        String query;
        SearchCallback callback;
        long requestId;
        int searchType;
        String seeMore;

        SectionSearchRequest(final UserSessionManager userSession) {
            super(userSession);
        }

        @Override
        protected final void execute() {
            boolean stream = false;
            String url;
            // Only TYPE_MEDIUM2 and TYPE_MEDIUM2_SEE_MORE set stream, which chooses whole-document
            // parsing below; TYPE_MEDIUM and the default path read the reply item by item.
            if (searchType == SearchType.TYPE_MEDIUM) {
                url = buildApiUrl("/v1/social/sectionSearch", account, "q", query, "categories", "medium");
            } else if (searchType == SearchType.TYPE_MEDIUM2) {
                url = buildApiUrl("/v1/social/sectionSearch", account, "q", query, "categories", "medium2", "nostream", "true");
                stream = true;
            } else if (searchType == SearchType.TYPE_MEDIUM2_SEE_MORE) {
                url = buildApiUrl("/v1/social/sectionSearch", account, "q", query, "categories", "medium2", "nostream", "true", "see_more", seeMore);
                stream = true;
            } else {
                url = buildApiUrl("/v1/social/sectionSearch", account, "q", query);
            }
            log.debug("Flap search: url=%s", url);
            try {
                final NetworkClient nc = FlipboardManager.getInstance().getNetworkManager2();
                final okhttp3.Response response = nc.httpClient.newCall(
                        NetworkClient.defaultRequestBuilder()
                                .url(url)
                                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                                .build())
                        .execute();
                // A bad status is reported as an IOException through onFailure, and onComplete is
                // not called.
                if (response.code() != 200) {
                    callback.onFailure(new IOException("Unexpected response from flap: " + response.message()), query, requestId);
                    return;
                }
                // Streamed types parse one SearchResultStream and deliver its category list in a
                // single call.
                if (stream) {
                    SearchResultStream resultStream = JsonParser.fromJson(nc.openResponseStream(response), SearchResultStream.class);
                    if (resultStream == null) {
                        callback.onFailure(new IOException("Error parsing response"), query, requestId);
                        return;
                    }
                    List<SearchResultCategory> searchResultCategories = resultStream.stream;
                    // For TYPE_MEDIUM2_SEE_MORE the seeMore token is echoed back along with the
                    // categories. A null stream list reaches the callback as it is.
                    if (searchType == SearchType.TYPE_MEDIUM2) {
                        log.debug("search category results size: " + searchResultCategories.size());
                        callback.onCategories(query, searchResultCategories);
                    } else if (searchType == SearchType.TYPE_MEDIUM2_SEE_MORE) {
                        callback.onCategoriesWithSeeMore(query, searchResultCategories, seeMore);
                    }
                } else {
                    // Items are read one at a time from the stream, so results reach the callback
                    // as they are parsed rather than after the whole body arrives.
                    final JsonSerializationWrapper resultItems =
                            JsonParser.fromJsonStream(nc.openResponseStream(response), SearchResultItem.class);
                    try {
                        while (resultItems.hasNext()) {
                            SearchResultItem resultItem = (SearchResultItem) resultItems.next();
                            // Items without a category are skipped silently.
                            if (resultItem != null && resultItem.category != null) {
                                // An exception thrown by onResult is logged and swallowed, so one
                                // failing item does not stop the rest or prevent onComplete.
                                try {
                                    callback.onResult(query, resultItem);
                                } catch (Throwable t) {
                                    Logger2.main.warn("error in flap notify: %3E", t);
                                }
                            }
                        }
                    } finally {
                        // Closes the parse stream even if reading throws.
                        resultItems.close();
                    }
                }
                // Reached after either parse path finishes without an early return; the failure
                // branches return before this call.
                callback.onComplete(query, requestId);
            } catch (IOException e) {
                callback.onFailure(e, query, requestId);
            } finally {
                // The request is single-use: a second submit would reach a null callback.
                callback = null;
            }
        }
    }

    /**
     * Named Callback type for a SectionListResult, used by the share-list and section-list
     * requests.
     */
    public interface SectionListCallback extends Callback<SectionListResult> {
    }

    /**
     * Logs in, or creates an account, with another service's access token and parses the reply as
     * UserInfo. On success it stores the server's experiment list before calling back.
     */
    public final class LoginWithTokenRequest extends ApiRequest {
        Callback<UserInfo> callback;
        private String service;
        private String accessToken;
        private String apiServerUrl;
        private String endpoint;

        LoginWithTokenRequest(final UserSessionManager userSession) {
            super(userSession);
        }

        public final LoginWithTokenRequest start(final String service, final String accessToken, final String endpoint, final Callback<UserInfo> callback) {
            log.debug("Attempt login with service \"%s\"", service);
            this.service = service;
            this.accessToken = accessToken;
            this.callback = callback;
            // Always null from start, so appendParams drops api_server_url from the URL.
            this.apiServerUrl = null;
            this.endpoint = endpoint;
            super.submit();
            return this;
        }

        @Override
        protected final void execute() {
            final String url = buildApiUrl(endpoint, account,
                    "service", service,
                    "access_token", accessToken,
                    "api_server_url", apiServerUrl
            );
            // The access token travels in the query, so only the part before '?' is logged.
            log.debug("Flap LoginOrCreateRequestWithServiceWithTokenRequest: %s", withoutQuery(url));
            try {
                final NetworkClient nc = FlipboardManager.getInstance().getNetworkManager2();
                final okhttp3.Response response = nc.httpClient.newCall(
                        NetworkClient.defaultRequestBuilder()
                                .url(url)
                                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                                .build())
                        .execute();
                if (response.code() != 200) {
                    // The error text is just the numeric status, for example "401", not a message.
                    callback.onError(Integer.toString(response.code()));
                    return;
                }
                final UserInfo userInfo = JsonParser.fromJson(nc.openResponseStream(response), UserInfo.class);
                if (userInfo != null) {
                    // Experiments are saved before onSuccess, so code run from the callback
                    // already sees them.
                    ExperimentLogger.saveServerExperiments(userInfo.experiments);
                    callback.onSuccess(userInfo);
                }
            } catch (final IOException e) {
                log.errorException(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Shares an existing item by its social id and service and reports the reply map.
     */
    private final class ShareItemRequest extends ApiRequest {
        Callback<Map<String, Object>> callback;

        final FeedItem item;

        ShareItemRequest(final UserSessionManager userSession, final FeedItem item) {
            super(userSession);
            this.item = item;
        }

        public final ShareItemRequest start(final Callback<Map<String, Object>> callback) {
            this.callback = callback;
            super.submit();
            return this;
        }

        @Override
        protected final void execute() {
            // oid is the item's social id, not its plain id; the service comes from the item
            // itself.
            final String url = buildApiUrl("/v1/social/share", account, "oid", item.getSocialId(), "service", item.getService());
            log.debug("flap.share: url=%s", url);
            try {
                final NetworkClient nc = FlipboardManager.getInstance().getNetworkManager2();
                final okhttp3.Response response = nc.httpClient.newCall(
                        NetworkClient.defaultRequestBuilder()
                                .url(url)
                                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                                .build())
                        .execute();
                if (response.code() != 200) {
                    callback.onError("Unexpected response from flap: " + response.message());
                    return;
                }
                final Map<String, Object> result =
                        JsonParser.fromJson(nc.openResponseStream(response), Map.class);
                if (result != null) {
                    if (StringUtil.getBoolean(result, "success", false)) {
                        // The share impression is logged only after the server confirms success
                        // and before the callback is told.
                        AdMetricValues adMetricValues = item.getAdMetricValues();
                        if (adMetricValues != null) {
                            AdManager.logImpression(adMetricValues.getShare(), null, false, false);
                        }
                        callback.onSuccess(result);
                    } else {
                        callback.onError(StringUtil.getString(result, "errormessage"));
                    }
                } else {
                    callback.onError("Unexpected null response from flap");
                }
            } catch (IOException e) {
                log.errorException(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Promote an item to be the cover of a magazine.
     */
    private final class PromoteCoverRequest extends ApiRequest {
        Callback<Map<String, Object>> callback;
        private FeedItem item;
        private String magazineId;

        PromoteCoverRequest(final UserSessionManager userSession) {
            super(userSession);
        }

        /**
         * item may be null; the title is logged only when both item and title exist.
         */
        public final PromoteCoverRequest start(final String magazineId, final FeedItem item, final Callback<Map<String, Object>> callback) {
            if (item != null && item.getTitle() != null) {
                log.debug("promoting item %s to cover of magazine %s", item.getTitle(), magazineId);
            }
            this.magazineId = magazineId;
            this.item = item;
            this.callback = callback;
            super.submit();
            return this;
        }

        @Override
        protected final void execute() {
            final String url;
            // With no item, the cover is cleared by sending coverItemId with an empty value.
            if (item == null) {
                url = buildApiUrl(
                        "/v1/curator/editMagazine", account,
                        "target", magazineId,
                        "key", "coverItemId",
                        "value", "");
            } else {
                final String imageUrl = item.getImageUrl();
                // The imageURL key and its value share the same imageUrl != null guard. Example:
                // with no image the query ends "&target=m&key=coverItemId&value=id".
                url = buildApiUrl(
                        "/v1/curator/editMagazine", account,
                        "target", magazineId,
                        "key", "coverItemId",
                        imageUrl != null, "key", "imageURL",
                        "value", item.getId(),
                        imageUrl != null, "value", imageUrl);
            }
            log.debug("flap.editMagazine: url=%s", url);
            requestMap(callback, url);
        }
    }

    /**
     * Removes one contributor, contributorid, from the magazine given as target and delivers the
     * reply map through requestMap.
     */
    private final class RemoveContributorRequest extends ApiRequest {
        Callback<Map<String, Object>> callback;
        private String contributorId;
        private String magazineId;

        RemoveContributorRequest(final UserSessionManager userSession) {
            super(userSession);
        }

        public final RemoveContributorRequest start(final String magazineId, final String contributorId, final Callback<Map<String, Object>> callback) {
            log.debug("remove contributor %s from %s", contributorId, magazineId);
            this.magazineId = magazineId;
            this.callback = callback;
            this.contributorId = contributorId;
            super.submit();
            return this;
        }

        @Override
        protected final void execute() {
            // A null contributorId is omitted by appendParams rather than sent empty.
            final String url = buildApiUrl("/v1/curator/removeContributor", account, "target", magazineId, "contributorid", this.contributorId);
            log.debug("flap.removeContributor: url=%s", url);
            requestMap(callback, url);
        }
    }

    /**
     * Each constant carries the API path for one kind of follow list; FollowListRequest passes the
     * path straight to buildApiUrl.
     */
    public enum FollowListType {
        FOLLOWERS("/v1/social/followers"),
        FOLLOWING("/v1/social/follows"),
        SUGGESTED_FOLLOWERS("/v1/social/suggestedFollows"),
        SUGGESTED_FOLLOWERS_FROM_EMAIL("/v1/social/suggestedFollowsFromEmail");

        public String endpoint;

        FollowListType(String endpoint) {
            this.endpoint = endpoint;
        }
    }

    /**
     * Public fields are set by the caller before submit; type must not be null, since execute
     * reads type.endpoint.
     */
    public final class FollowListRequest extends ApiRequest {
        public FollowListType type;
        public List<String> emails;
        public boolean showStaffPicks;
        public String serviceUserId;
        public String pageKey;
        public Callback<Map<String, Object>> callback;
        /**
         * Default service pair; callers may overwrite it before submit.
         */
        public String service = "flipboard";

        public FollowListRequest(final UserSessionManager userSession) {
            super(userSession);
        }

        @Override
        protected final void execute() {
            // A null emails list leaves emailList null, and appendParams then sends no email pair.
            List<Object> emailList = null;
            if (emails != null) {
                emailList = new ArrayList<>();
                for (String email : emails) {
                    // Each address is lower-cased and given a fixed suffix before hashing, so
                    // addresses differing only in case give the same hash. The raw addresses are
                    // never put in the URL.
                    emailList.add(HashUtil.hash(email.toLowerCase() + "friend"));
                }
            }
            // emailList expands into one email pair per hash. showStaffPicks is a plain boolean
            // value, not a guard, so it is always sent as true or false.
            final String url = buildApiUrl(type.endpoint, account, "pageKey", pageKey, "service", this.service, "serviceUserid", serviceUserId, "email", emailList, "showStaffPicks", showStaffPicks);
            log.debug("flap.followList: url=%s", url);

            requestMap(callback, url);
        }
    }

    /**
     * Uploads raw image bytes as an avatar and reports the reply map.
     */
    public final class UploadImageRequest extends ApiRequest {
        Callback<Map<String, Object>> callback;
        private byte[] image;
        private String mimeType;

        public UploadImageRequest(final UserSessionManager userSession) {
            super(userSession);
        }

        public final UploadImageRequest start(byte[] image, String mimeType, final Callback<Map<String, Object>> callback) {
            log.debug("Upload image with mimetype %s ", mimeType);
            this.image = image;
            this.mimeType = mimeType;
            this.callback = callback;
            super.submit();
            return this;
        }

        @Override
        protected final void execute() {
            // The upload type is fixed to "Avatar"; only the body and its MIME type vary per call.
            final String url = buildApiUrl("/v1/flipboard/uploadImage", account, "type", "Avatar");
            log.debug("upload image: url=%s", url);
            try {
                final NetworkClient nc = FlipboardManager.getInstance().getNetworkManager2();
                // The bytes are the entire POST body, labelled with the caller's MIME type, and no
                // form header is added.
                final okhttp3.Response response = nc.httpClient.newCall(
                        NetworkClient.defaultRequestBuilder()
                                .url(url)
                                .method("POST", okhttp3.RequestBody.create(okhttp3.MediaType.parse(this.mimeType), image))
                                .build())
                        .execute();
                if (response.code() != 200) {
                    callback.onError("Unexpected response from flap: " + response.message());
                    return;
                }
                final Map<String, Object> result =
                        JsonParser.fromJson(nc.openResponseStream(response), Map.class);
                if (result != null) {
                    if (StringUtil.getBoolean(result, "success", false)) {
                        callback.onSuccess(result);
                    } else {
                        callback.onError(StringUtil.getString(result, "errormessage"));
                    }
                } else {
                    callback.onError("Unexpected null response from flap");
                }
            } catch (IOException e) {
                log.errorException(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Profile edits go through the login pipeline: the fields are sent as a POST form, and the
     * reply is parsed as UserInfo and handed to a LoginCallback.
     */
    public final class UpdateProfileRequest extends LoginRequestBase {
        public String realName;
        public String image;
        public String description;
        public String username;

        public UpdateProfileRequest(final UserSessionManager userSession) {
            super(userSession);
        }

        @Override
        protected final String getUrl() {
            // Null fields are omitted, so only the profile values the caller set are sent.
            return buildApiUrl("/v1/flipboard/updateAccountProfile", account, "realName", this.realName, "image", this.image, "description", this.description, "username", this.username);
        }
    }

    /**
     * Asks the server to reserve a URL; no parameters beyond the standard ones are sent.
     */
    private final class ReserveUrlRequest extends ApiRequest {
        Callback<Map<String, Object>> callback;

        ReserveUrlRequest(final UserSessionManager userSession) {
            super(userSession);
        }

        public final ReserveUrlRequest start(final Callback<Map<String, Object>> callback) {
            this.callback = callback;
            super.submit();
            return this;
        }

        @Override
        protected final void execute() {
            // The empty array satisfies the varargs, so only the standard query is built.
            final String url = buildApiUrl("/v1/social/reserveURL", account, new Object[0]);
            log.debug("reserve url: flapurl=%s", url);
            try {
                final NetworkClient nc = FlipboardManager.getInstance().getNetworkManager2();
                final okhttp3.Response response = nc.httpClient.newCall(
                        NetworkClient.defaultRequestBuilder()
                                .url(url)
                                .method("GET", (okhttp3.RequestBody) null)
                                .build())
                        .execute();
                if (response.code() != 200) {
                    callback.onError("Unexpected response from flap: " + response.message());
                    return;
                }
                final Map<String, Object> result =
                        JsonParser.fromJson(nc.openResponseStream(response), Map.class);
                if (result != null) {
                    if (StringUtil.getBoolean(result, "success", false)) {
                        callback.onSuccess(result);
                    } else {
                        callback.onError(StringUtil.getString(result, "errormessage"));
                    }
                } else {
                    callback.onError("Unexpected null response from flap");
                }
            } catch (IOException e) {
                log.errorException(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }

    }

    /**
     * Sends the URL from getUrl as a POST form and parses a UserInfo reply. Outcomes map to a
     * LoginCallback: server rejection goes to onFailure with its codes, 418 to onMaintenance,
     * other statuses and I/O errors to onError.
     */
    public abstract class LoginRequestBase extends ApiRequest {
        public LoginCallback callback;

        LoginRequestBase(final UserSessionManager userSession) {
            super(userSession);
        }

        protected abstract String getUrl();

        @Override
        protected final void execute() {
            assert callback != null;
            // getUrl builds the URL on the I/O thread, so subclass fields must be set before
            // submit.
            final String url = getUrl();
            final String path = withoutQuery(url);
            log.debug("flap: %s", path);
            try {
                final NetworkClient nc = FlipboardManager.getInstance().getNetworkManager2();
                // The parameters, a password among them, go in the form body and not in the URL.
                final String form = url.length() > path.length() ? url.substring(path.length() + 1) : "";
                // Example: "…/v1/flipboard/login/0?userid=0&udid=u" is posted to
                // "…/v1/flipboard/login/0" with body "userid=0&udid=u". A URL without '?' posts an
                // empty body.
                final okhttp3.Response response = nc.httpClient.newCall(
                        NetworkClient.defaultRequestBuilder()
                                .url(path)
                                .method("POST", okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), form.getBytes()))
                                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                                .build())
                        .execute();
                switch (response.code()) {
                    case 200: {
                        final UserInfo result =
                                JsonParser.fromJson(nc.openResponseStream(response), UserInfo.class);
                        if (result != null) {
                            // Rejection keeps the server's errorcode. The login-details code falls
                            // back to -1 and the message to an empty string when the server leaves
                            // them out.
                            if (!result.success) {
                                callback.onFailure(
                                        result.errorcode,
                                        result.loginDetails != null ? result.loginDetails.error : -1,
                                        result.errormessage != null ? result.errormessage : "");
                            } else {
                                ExperimentLogger.saveServerExperiments(result.experiments);
                                // When the reply wraps a nested userInfo, that nested object is
                                // passed on; otherwise the top-level result is.
                                callback.onSuccess(result.userInfo != null ? result.userInfo : result);
                            }
                        } else {
                            callback.onError("Unexpected null response from flap");
                        }
                    }
                    break;
                    // 418 is treated as down-for-maintenance.
                    case 418: {
                        callback.onMaintenance();
                    }
                    break;
                    // Goes through LoginCallback.onError, so the caller sees onFailure with code
                    // 1100 and -1.
                    default: {
                        callback.onError("Unexpected response from flap: " + response.message());
                    }
                }
            } catch (IOException e) {
                log.errorException(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Username and password login; the credentials reach the server only in the POST body built by
     * LoginRequestBase.
     */
    private final class LoginRequest extends LoginRequestBase {
        String username;
        String password;
        boolean keepSignedIn;

        LoginRequest(final UserSessionManager userSession) {
            super(userSession);
        }

        @Override
        protected final String getUrl() {
            // keepSignedIn guards the forgetCurrentAccount pair: false drops the pair and true
            // sends forgetCurrentAccount=true.
            final String url = buildApiUrl("/v1/flipboard/login",
                    account,
                    "username", username,
                    "password", password,
                    keepSignedIn,
                    "forgetCurrentAccount", true);
            return url;
        }
    }

    /**
     * Logs in to another service with a username and password. The request shape comes from the
     * ConfigService: an optional custom username key and an optional custom endpoint.
     */
    public final class XAuthLoginRequest extends LoginRequestBase {
        public String username;
        public String password;
        ConfigService service;

        public XAuthLoginRequest(final UserSessionManager userSession, ConfigService service) {
            super(userSession);
            this.service = service;
        }

        @Override
        protected final String getUrl() {
            String usernameKey;
            // The custom key is URL-encoded here because appendParams writes names as given.
            if (service.authenticationUserNameKey != null) {
                usernameKey = UrlUtil.encode(service.authenticationUserNameKey);
            } else {
                usernameKey = "username";
            }
            // With a custom endpoint, the encoded name becomes the path and no loginService pair
            // is sent. Otherwise the generic xauthLogin path is used with the service id as
            // loginService.
            return service.authenticationEndPoint != null
                    ? buildApiUrl(
                    "/" + UrlUtil.encode(service.authenticationEndPoint),
                    account,
                    usernameKey, username,
                    "password", password)
                    : buildApiUrl(
                    "/v1/users/xauthLogin",
                    account,
                    usernameKey, username,
                    "password", password,
                    "loginService", service.id);
        }
    }

    /**
     * One class serves both read and unread; action selects the path. Item ids travel in the POST
     * body rather than the URL.
     */
    private final class MarkReadRequest extends ApiRequest {
        String action;
        String sectionId;
        String service;

        /**
         * 已读/一定未读 指定的文章
         */
        Collection<FeedItem> items;
        Callback<Map<String, Object>> callback;

        MarkReadRequest(final UserSessionManager userSession) {
            super(userSession);
        }

        /**
         * Leaves service null, so execute sends no service pair.
         */
        public final void startUnread(final String sectionId, final Collection<FeedItem> items, final Callback<Map<String, Object>> callback) {
            this.action = "unread";
            this.sectionId = sectionId;
            this.items = items;
            this.callback = callback;
            super.submit();
        }

        /**
         * Stores everything before submit; markRead has already skipped empty collections.
         */
        public final void startRead(final String sectionId, final String service, final Collection<FeedItem> items, final Callback<Map<String, Object>> callback) {
            this.action = "read";
            this.sectionId = sectionId;
            this.service = service;
            this.items = items;
            this.callback = callback;
            super.submit();
        }

        @Override
        protected final void execute() {
            // The path is "/v1/social/read" or "/v1/social/unread", depending on which start
            // method ran.
            final String url = buildApiUrl("/v1/social/" + this.action, account, "sectionid", this.sectionId, "service", this.service);
            final StringBuilder params = new StringBuilder();
            // Builds "oid=a&oid=b" for two items with ids a and b, with no leading '&'. Each id is
            // encoded.
            if (items != null) {
                for (final FeedItem item : this.items) {
                    if (params.length() > 0) {
                        params.append("&");
                    }
                    params.append("oid=");
                    params.append(UrlUtil.encode(item.getId()));
                }
            }
            final String requestBody = params.toString();
            log.debug("flap.%s: url=%s?%s", this.action, url, requestBody);
            try {
                final NetworkClient nc = FlipboardManager.getInstance().getNetworkManager2();
                final okhttp3.Response response =
                        nc.httpClient.newCall(
                        NetworkClient.defaultRequestBuilder()
                                .url(url)
                                .method("POST",
                                        okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), requestBody.getBytes()))
                                .build())
                                .execute();
                if (response.code() != 200) {
                    callback.onError("Unexpected response from flap: " + response.message());
                    return;
                }
                final Map<String, Object> result = JsonParser.fromJson(nc.openResponseStream(response), Map.class);
                if (result != null) {
                    if (StringUtil.getBoolean(result, "success", false)) {
                        callback.onSuccess(result);
                    } else {
                        callback.onError(StringUtil.getString(result, "errormessage"));
                    }
                } else {
                    callback.onError("Unexpected null response from flap");
                }
            } catch (final IOException e) {
                // Only the exception message is passed on, with no "unexpected exception" prefix,
                // and nothing is logged here.
                callback.onError(e.getMessage());
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Likes or unlikes one item by its activity id and reports the result through a
     * ReloginCallback.
     */
    private final class LikeRequest extends ApiRequest {
        boolean like;
        ReloginCallback callback;
        private Bundle extras;
        final FeedItem item;

        LikeRequest(final UserSessionManager userSession, final FeedItem item) {
            super(userSession);
            this.item = item;
        }

        public final LikeRequest start(final boolean like, final Bundle paramBundle, final ReloginCallback callback) {
            this.like = like;
            this.callback = callback;
            this.extras = paramBundle;
            super.submit();
            return this;
        }

        @Override
        protected final void execute() {
            // The flag picks the path, "/v1/social/like" or "/v1/social/unlike".
            final String action = like ? "like" : "unlike";
            String url = buildApiUrl("/v1/social/" + action, account, "oid", this.item.getItemActivityId());
            // Extras are appended after the built URL with keys and values encoded. Values are
            // read with getString, so entries stored under another type do not come back as their
            // text.
            if (extras != null) {
                for (String key : extras.keySet()) {
                    url += "&" + UrlUtil.encode(key) + "=" + UrlUtil.encode(extras.getString(key));
                }
            }
            log.debug("flap.%s: url=%s", action, url);
            try {
                final NetworkClient nc = FlipboardManager.getInstance().getNetworkManager2();
                final okhttp3.Response response = nc.httpClient.newCall(
                        NetworkClient.defaultRequestBuilder()
                                .url(url)
                                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                                .build())
                        .execute();
                if (response.code() != 200) {
                    callback.onError("Unexpected response from flap: " + response.message());
                    return;
                }
                final Map<String, Object> result =
                        JsonParser.fromJson(nc.openResponseStream(response), Map.class);
                if (result != null) {
                    if (StringUtil.getBoolean(result, "success", false)) {
                        callback.onSuccess(result);
                    } else {
                        final String resultAction = StringUtil.getString(result, "action");
                        final String errorMessage = StringUtil.getString(result, "errormessage");

                        // When the server reports failure without an errormessage, the callback is
                        // not called at all.
                        if (errorMessage == null) {
                            return;
                        }
                        // A relogin action passes the failing service and the message to
                        // showRelogin; any other failure goes to onError.
                        if (resultAction != null && resultAction.equals("relogin")) {
                            callback.showRelogin(StringUtil.getString(result, "service"), errorMessage);
                        } else {
                            callback.onError(StringUtil.getString(result, "errormessage"));
                        }
                    }
                } else {
                    callback.onError("Unexpected null response from flap");
                }
            } catch (IOException e) {
                log.errorException(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Unlinks a service. The callback may be null; the null checks below make that a silent
     * fire-and-forget call.
     */
    private final class RemoveServiceRequest extends ApiRequest {
        String service;
        Callback<Map<String, Object>> callback;

        RemoveServiceRequest(final UserSessionManager userSession) {
            super(userSession);
        }

        @Override
        protected final void execute() {
            final String url = buildApiUrl("/v1/flipboard/removeService", account, "service", this.service);
            log.debug("Flap removeService: %s", url);
            try {
                final NetworkClient nc = FlipboardManager.getInstance().getNetworkManager2();
                final okhttp3.Response response = nc.httpClient.newCall(
                        NetworkClient.defaultRequestBuilder()
                                .url(url)
                                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                                .build())
                        .execute();
                // Checked right after the call and before the status, so a fire-and-forget removal
                // still reaches the server but reports nothing.
                if (callback == null) {
                    return;
                }
                if (response.code() != 200) {
                    callback.onError("Unexpected response from flap: " + response.message());
                    return;
                }
                final Map<String, Object> object =
                        (Map<String, Object>) (Map<?, ?>) JsonParser.fromJson(nc.openResponseStream(response), Map.class);
                if (object != null) {
                    if (StringUtil.getBoolean(object, "success", false)) {
                        callback.onSuccess(object);
                    } else {
                        this.callback.onError(StringUtil.getString(object, "errormessage"));
                    }
                } else {
                    callback.onError("Unexpected null response from flap");
                }
            } catch (IOException e) {
                log.errorException(e);
                if (callback != null) {
                    this.callback.onError("unexpected exception: " + e);
                }
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Posts a message, either new or as a comment on an existing item, and reports the result
     * through a ReloginCallback that can be told which target needs a relogin.
     */
    private final class ComposeRequest extends ApiRequest {
        String message;
        ReloginCallback callback;
        private String service;
        private List<String> targets;
        /**
         * The source URL to attach. In execute a local variable of the same name holds the request
         * URL, so this value is read as this.url.
         */
        private String url = null;

        private final String replyToId;
        private final Section section;

        ComposeRequest(final UserSessionManager userSession, String replyId, Section section) {
            super(userSession);
            this.replyToId = replyId;
            this.section = section;
        }

        public final ComposeRequest start(final String message, final String service, List<String> targets, final String url, final ReloginCallback callback) {
            log.debug("Compose message: \"%s\" to be sent on %s", message, service);
            this.message = message;
            this.service = service;
            this.targets = targets;
            this.url = url;
            this.callback = callback;
            super.submit();
            return this;
        }

        @Override
        protected final void execute() {
            String sectionRemoteId = null;
            // A section id is sent only when the section has a non-empty remote id; otherwise
            // appendParams omits the pair.
            if (section != null && !StringUtil.isEmpty(section.tocSection.getRemoteid())) {
                sectionRemoteId = section.tocSection.getRemoteid();
            }
            String url;
            // A reply id switches both the path and the text key: "message" for compose, "text"
            // plus "oid" for shareWithComment. targets expand into repeated target pairs.
            if (replyToId == null) {
                url = buildApiUrl("/v1/social/compose", account, "message", this.message, "service", this.service, "url", this.url, "sectionid", sectionRemoteId, "target", this.targets);
            } else {
                url = buildApiUrl("/v1/social/shareWithComment", account, "text", this.message, "service", this.service, "oid", this.replyToId, "url", this.url, "sectionid", sectionRemoteId, "target", this.targets);
            }
            log.debug("flap.shareWithComment: url=%s", url);
            try {
                final NetworkClient nc = FlipboardManager.getInstance().getNetworkManager2();
                final okhttp3.Response response = nc.httpClient.newCall(
                        NetworkClient.defaultRequestBuilder()
                                .url(url)
                                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                                .build())
                        .execute();
                if (response.code() != 200) {
                    callback.onError("Unexpected response from flap: " + response.message());
                    return;
                }
                final Map<String, Object> result =
                        JsonParser.fromJson(nc.openResponseStream(response), Map.class);
                if (result != null) {
                    if (StringUtil.getBoolean(result, "success", false)) {
                        callback.onSuccess(result);
                        return;
                    }
                    // On failure, the per-target responses are checked for a relogin request
                    // before falling back to onError.
                    boolean hasRelogin = false;
                    final Map<String, Object> targetResponses =
                            StringUtil.getMap(result, "targetResponses");
                    final String errorMessage = StringUtil.getString(result, "errormessage");
                    if (targetResponses != null) {
                        // The first target, in the map's key order, with a service and a relogin
                        // action triggers showRelogin with the top-level error message, and the
                        // scan stops. If none qualifies, onError gets that same message.
                        for (final String key : targetResponses.keySet()) {
                            final Map<String, Object> targetResponse = StringUtil.getMap(targetResponses, key);
                            final String action = StringUtil.getString(targetResponse, "action");
                            final String serviceId = StringUtil.getString(targetResponse, "service");
                            if (serviceId != null && action != null && action.equals("relogin")) {
                                callback.showRelogin(serviceId, errorMessage);
                                hasRelogin = true;
                                break;
                            }
                        }
                    }
                    if (!hasRelogin) {
                        callback.onError(errorMessage);
                    }
                } else {
                    callback.onError("Unexpected null response from flap");
                }
            } catch (IOException e) {
                log.errorException(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Saves an item to a service and reports the reply map.
     */
    private final class SaveItemRequest extends ApiRequest {
        String service;
        FeedItem item;
        Callback<Map<String, Object>> callback;

        SaveItemRequest(final UserSessionManager userSession) {
            super(userSession);
        }

        public final SaveItemRequest start(final String service, final FeedItem item, final Callback<Map<String, Object>> callback) {
            this.service = service;
            this.item = item;
            this.callback = callback;
            super.submit();
            return this;
        }

        @Override
        protected final void execute() {
            // item must not be null; its source URL, title and id are read here on the I/O thread.
            final String url = buildApiUrl("/v1/social/save", account, "url", this.item.getSourceURL(), "service", this.service, "title", this.item.getTitle(), "oid", this.item.getId());
            log.debug("flap.save: service=%s url=%s", this.service, url);
            try {
                final NetworkClient nc = FlipboardManager.getInstance().getNetworkManager2();
                final okhttp3.Response response =
                        nc.httpClient.newCall(
                        NetworkClient.defaultRequestBuilder()
                                .url(url)
                                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                                .build())
                        .execute();
                if (response.code() != 200) {
                    callback.onError("Unexpected response from flap: " + response.message());
                    return;
                }
                final Map<String, Object> result =
                        JsonParser.fromJson(nc.openResponseStream(response), Map.class);
                if (result != null) {
                    if (StringUtil.getBoolean(result, "success", false)) {
                        callback.onSuccess(result);
                    } else {
                        callback.onError(StringUtil.getString(result, "errormessage"));
                    }
                } else {
                    callback.onError("Unexpected null response from flap");
                }
            } catch (IOException e) {
                log.errorException(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Fetches one page of subsection lists from a path chosen by the caller and parses it into a
     * SectionListResult.
     */
    private final class SectionListsRequest extends ApiRequest {
        String endpoint;
        String pageKey;
        SectionListCallback callback;

        SectionListsRequest(final UserSessionManager userSession) {
            super(userSession);
        }

        public final SectionListsRequest start(final String endpoint, final String pageKey, final SectionListCallback callback) {
            this.endpoint = endpoint;
            this.pageKey = pageKey;
            this.callback = callback;
            super.submit();
            return this;
        }

        @Override
        protected final void execute() {
            // The endpoint comes without a leading slash, so one is added here.
            final String url = buildApiUrl("/" + this.endpoint, account, "pageKey", this.pageKey);
            log.debug("flap.lists: url=%s", url);
            try {
                final NetworkClient nc = FlipboardManager.getInstance().getNetworkManager2();
                final okhttp3.Response response = nc.httpClient.newCall(
                        NetworkClient.defaultRequestBuilder()
                                .url(url)
                                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                                .build())
                        .execute();
                if (response.code() != 200) {
                    callback.onError("Unexpected response from flap: " + response.message());
                    return;
                }
                final SectionListResult result =
                        JsonParser.fromJson(nc.openResponseStream(response), SectionListResult.class);
                callback.onSuccess(result);
            } catch (IOException e) {
                log.errorException(e);
                callback.onError("Unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Named Callback type for a CommentaryResult.
     */
    public interface CommentaryCallback extends Callback<CommentaryResult> {
    }

    /**
     * Fetches commentary for a set of item ids and parses it into a CommentaryResult.
     */
    private final class CommentaryRequest extends ApiRequest {
        /**
         * A default that start always overwrites with its endpoint argument.
         */
        private String endpoint = "/v1/social/commentary";
        CommentaryCallback callback;
        List<String> itemIds;
        private String pageKey;

        CommentaryRequest(final UserSessionManager userSession) {
            super(userSession);
        }

        public final CommentaryRequest start(final List<String> itemIds, final String endpoint, final CommentaryCallback callback) {
            this.itemIds = itemIds;
            this.callback = callback;
            this.endpoint = endpoint;
            this.pageKey = null;
            super.submit();
            return this;
        }

        @Override
        protected final void execute() {
            // Each id becomes its own oid pair; pageKey is null from start, so only the first page
            // is requested.
            final String url = buildApiUrl(endpoint, account, "oid", itemIds, "pageKey", this.pageKey);
            log.debug("flap.commentary: url=%s", url);
            try {
                final NetworkClient nc = FlipboardManager.getInstance().getNetworkManager2();
                final okhttp3.Response response = nc.httpClient.newCall(
                        NetworkClient.defaultRequestBuilder()
                                .url(url)
                                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                                .build())
                        .execute();
                if (response.code() != 200) {
                    callback.onError("Unexpected response from flap: " + response.message());
                    return;
                }
                final CommentaryResult result =
                        JsonParser.fromJson(nc.openResponseStream(response), CommentaryResult.class);
                callback.onSuccess(result);
            } catch (IOException e) {
                log.errorException(e);
                callback.onError("Unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Receives search results from SectionSearchRequest, on the I/O thread. Which of the first two
     * methods fires depends on the search type; onResult may fire many times before onComplete.
     */
    public interface SearchCallback {
        void onCategories(String query, List<SearchResultCategory> categories);

        void onCategoriesWithSeeMore(String query, List<SearchResultCategory> categories, String seeMore);

        /**
         * Called once after results were delivered; not called when onFailure was.
         */
        void onComplete(String query, long requestId);

        /**
         * Carries the query and requestId so the caller can ignore failures from an older search.
         */
        void onFailure(final Throwable error, final String query, final long requestId);

        void onResult(String query, SearchResultItem searchResultItem);
    }
}
