/*
 * Talks to an issue tracker's REST API: data classes for issues, users, attachments and submit
 * outcomes, plus a lazily built Retrofit service. Issue and Fields form the create-issue body,
 * with tracker custom fields kept in fixed customfield_ slots behind named setters and getters.
 * getJiraService builds one shared service on first use. It reuses the app's HTTP client, adds
 * headers and logging, and takes its base URL from preferences. The numbered JiraClient$ function
 * classes each take one of the service's results: search results to a user name, a name to a
 * created issue, a create reply checked for errors, and a create reply to an attachment upload.
 */
package flipboard.service;

import flipboard.base.BaseModel;
import flipboard.util.Logger2;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import rx.Observable;

public final class JiraClient {
    /**
     * Created on the first getJiraService call and reused afterwards, so base URL preference
     * changes made later are not picked up.
     */
    private static Jira jiraService;

    /**
     * Outcome of one submission: success false comes with the error message, success true with a
     * null message.
     */
    public static final class SubmitResult {
        public final String reporter, issueKey, message;
        public final boolean success;

        public SubmitResult(String reporter, String issueKey, boolean success, String message) {
            this.success = success;
            this.reporter = reporter;
            this.issueKey = issueKey;
            this.message = message;
        }
    }

    /**
     * Create-issue reply: key names the new issue in the attachment upload path, and non-empty
     * errorMessages makes JiraClient$3 throw.
     */
    public static class IssueResponse extends BaseModel {
        public String id, key, self;
        public List<String> errorMessages;
    }

    /**
     * One user-search hit; JiraClient$5 reads emailAddress and name.
     */
    public static class User extends BaseModel {
        public String emailAddress;
        public String name;
        public String key;
    }

    /**
     * Element type of the attachment upload reply list.
     */
    public static class AttachmentsResponse extends BaseModel {
        public String self;
        public String mimeType;
        public String content;
        public String created;
        public String size;
        public String filename;
        public String thumbnail;
    }

    public static class Issue extends BaseModel {
        /**
         * Not a tracker field: JiraClient$2 uploads it separately as item.json, and transient
         * marks it to stay out of the serialized issue.
         */
        transient public String itemData;
        public Fields fields;
        transient public int descriptionEnd = 0;

        /**
         * Builds an issue whose fields already hold the device type, OS version, app version and
         * device details; summary, project, reporter and the rest are left to the caller.
         */
        public static Issue create() {
            Issue issue = new Issue();
            issue.fields = Fields.create();
            return issue;
        }

        /**
         * Member names are the tracker's JSON field ids, so renaming a customfield_ member changes
         * what the server receives; setters return this for chaining.
         */
        public static class Fields extends BaseModel {
            public String customfield_10530; // AppVersion
            public String customfield_10531; // Device type
            public String customfield_10532; // Locale
            public String customfield_10533; // OsVersion
            public String customfield_10534; // PartnerId
            public String customfield_10535; // Reporter e-mail
            public String customfield_10536;
            public String customfield_10538; // Feed ID
            public String customfield_10539; // Aml URL
            public String customfield_10630; // device_details
            public FieldId customfield_10537; // Reproducibility
            public FieldId issuetype;
            public Project project;
            /**
             * Set by JiraClient$4 from the searched user name and read back by the attachment
             * step.
             */
            public Reporter reporter;
            public String summary;
            public String description;
            // Source URL
            public String customfield_11030;


            public static class Reporter extends BaseModel {
                public String name;

                /**
                 * A null user yields no Reporter at all rather than one whose name is null.
                 */
                public static Reporter of(String user) {
                    if (user == null) {
                        return null;
                    }
                    Reporter reporter = new Reporter();
                    reporter.name = user;
                    return reporter;
                }
            }

            public static class Project extends BaseModel {
                public String key;

                public static Project of(String key) {
                    Project project = new Project();
                    project.key = key;
                    return project;
                }
            }

            public static class FieldId extends BaseModel {
                public String id;

                // Stores the string form of the given id, or returns null for a null id.
                public static FieldId of(Object id) {
                    if (id == null) {
                        return null;
                    }
                    FieldId f = new FieldId();
                    // Any id type is accepted and stored as its string form: Integer 10100 becomes
                    // "10100".
                    f.id = id.toString();
                    return f;
                }
            }

            public static Fields create() {
                Fields fields = new Fields();
                // Device type joins three comma-separated parts: a phone whose model reads X gives
                // "Android,phone,X".
                StringBuilder sb = new StringBuilder();
                sb.append("Android,");
                sb.append(FlipboardManager.getInstance().isTablet2() ? "tablet," : "phone,");
                sb.append(FlipboardManager.getInstance().getDeviceModel());
                fields.setDeviceType(sb.toString());
                fields.setOsVersion(FlipboardManager.getInstance().getOsVersion());

                fields.setAppVersion(FlipboardManager.getInstance().getVersionName());
                // Device and display details are joined by a single comma with no space.
                fields.setDeviceDetails(FlipboardManager.getInstance().getDeviceDetails() + "," + FlipboardManager.getInstance().getDisplayDetails());

                return fields;
            }

            public FieldId getReproducibility() {
                return customfield_10537;
            }

            public Fields setSummary(String v) {
                summary = v;
                return this;
            }

            public Fields setDescription(String v) {
                description = v;
                return this;
            }

            public Fields setProject(Project project) {
                this.project = project;
                return this;
            }

            public Fields setIssuetype(FieldId issueType) {
                this.issuetype = issueType;
                return this;
            }

            public Fields setReporter(Reporter reporter) {
                this.reporter = reporter;
                return this;
            }

            public Fields setReproducibility(FieldId reproducibility) {
                this.customfield_10537 = reproducibility;
                return this;
            }

            /**
             * Named setters write fixed customfield_ slots, so callers need not know the tracker's
             * field ids.
             */
            public Fields setDeviceType(String deviceType) {
                this.customfield_10531 = deviceType;
                return this;
            }

            public Fields setOsVersion(String version) {
                this.customfield_10533 = version;
                return this;
            }

            public Fields setAppVersion(String version) {
                this.customfield_10530 = version;
                return this;
            }

            public Fields setDeviceDetails(String details) {
                this.customfield_10630 = details;
                return this;
            }

            public Fields setLocale(String locale) {
                this.customfield_10532 = locale;
                return this;
            }

            public Fields setPartnerId(String partnerId) {
                this.customfield_10534 = partnerId;
                return this;
            }

            public Fields setFeedId(String feedId) {
                this.customfield_10538 = feedId;
                return this;
            }

            public Fields setAmlUrl(String amlUrl) {
                this.customfield_10539 = amlUrl;
                return this;
            }

            public Fields setReporterEmail(String email) {
                this.customfield_10535 = email;
                return this;
            }

            public Fields setSourceURL(String url) {
                this.customfield_11030 = url;
                return this;
            }

            /**
             * Getters read back the same slots the setters write.
             */
            public String getLocale() {
                return customfield_10532;
            }

            public String getPartnerId() {
                return customfield_10534;
            }

            public String getFeedId() {
                return customfield_10538;
            }

            public String getReporterEmail() {
                return customfield_10535;
            }

            public String getSourceURL() {
                return customfield_11030;
            }

        }
    }

    /**
     * Starts from a new builder of the app's shared OkHttp client, so that client keeps its own
     * settings while only these requests get the interceptor below.
     */
    public static Jira getJiraService() {
        if (jiraService == null) {
            Retrofit.Builder jiraBuilder = new Retrofit.Builder();

            final OkHttpClient.Builder clientBuilder = FlipboardManager.getInstance().getNetworkManager2().httpClient.newBuilder();
            // Adds a JSON Accept header, the current user id and the backend host to every tracker
            // request, and logs the request and response lines.
            clientBuilder.networkInterceptors().add(chain -> {
                Request.Builder requestBuilder = chain.request().newBuilder();
                requestBuilder.addHeader("Accept", "application/json");
                requestBuilder.addHeader("FlUserID", FlipboardManager.getInstance().getUser().userId);
                // The backend host is read from preferences on each request, with a built-in
                // default.
                requestBuilder.addHeader("FlBackendHost", FlipboardManager.getInstance().getPreferences().getString("server_baseurl", "https://backend.example"));

                final Request request = requestBuilder.build();
                Logger2.main.info("Making request to Jira: " + request.toString());
                // The interceptor must call proceed once and return its response; without it the
                // request would never reach the network.
                final Response response = chain.proceed(request);
                Logger2.main.info("Jira response: " + response.toString());
                return response;
            });

            jiraBuilder.client(clientBuilder.build());
            jiraBuilder.addCallAdapterFactory(RxJavaCallAdapterFactory.create());
            // The base URL ends in a slash, as Retrofit requires, so relative paths such as issue
            // resolve to .../rest/api/2/issue.
            jiraBuilder.baseUrl(FlipboardManager.getInstance().getPreferences().getString("issues_baseurl", "https://issues.example") + "/rest/api/2/");
            // Request and response bodies go through the app's own JSON converter.
            jiraBuilder.addConverterFactory(new flipboard.base.JsonConverterFactory());
            jiraService = jiraBuilder.build().create(Jira.class);
        }

        return jiraService;
    }

    /**
     * With the plain RxJava call adapter, each method returns an Observable that sends its request
     * only when subscribed.
     */
    public interface Jira {

        @POST("issue")
        @Headers("Content-Type: application/json;charset=UTF-8")
        Observable<IssueResponse> createIssue(@Body Issue issue);

        @POST("issue/{key}/attachments")
        @Multipart
        @Headers("X-Atlassian-Token: nocheck")
        Observable<List<AttachmentsResponse>> attachments(
                @Path("key") String key,
                @Part("file\"; filename=\"history.json") RequestBody history,
                @Part("file\"; filename=\"selectedSection.json") RequestBody section,
                @Part("file\"; filename=\"item.json") RequestBody item,
                @Part("file\"; filename=\"userState.json") RequestBody userState,
                @Part("file\"; filename=\"favorites.json") RequestBody favorites,
                @Part("file\"; filename=\"apiRequests.json") RequestBody networkRequests,
                @Part("file\"; filename=\"screenshot.jpg") RequestBody screenshot,
                @Part("file\"; filename=\"experiments.txt") RequestBody experiments,
                @Part("file\"; filename=\"networkInfo.json") RequestBody networkInfo
        );

        /**
         * Looks users up by username; JiraClient$5 consumes the result list.
         */
        @Headers("Content-Type: application/json")
        @GET("user/search")
        Observable<List<User>> findUser(@Query("username") String username);
    }
}
