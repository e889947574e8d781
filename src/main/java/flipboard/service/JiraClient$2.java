/*
 * Given the reply for a newly created issue, gathers app diagnostics into multipart bodies and
 * uploads them as attachments under that issue's key. Optional parts (selected section, item data,
 * request log, screenshot) stay null when their source is absent, and Retrofit skips null part
 * values. The user state, favorites, crash history, experiments and network details are always
 * built. The result is an Observable of SubmitResult built by JiraClient$2$2 on success and
 * JiraClient$2$1 on error. Both read issue.fields.reporter.name, so the reporter must be set
 * before this runs.
 */
package flipboard.service;

import android.net.Uri;

import flipboard.base.JsonParser;
import flipboard.experiments.ExperimentLogger;
import flipboard.io.FavoritesRepository;
import flipboard.io.RequestLog;
import flipboard.model.UserState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

// Upload the diagnostic attachments for a created issue

public final class JiraClient$2 implements rx.functions.Func1 {
    /**
     * The issue as submitted: its feed id selects the section snapshot, its itemData becomes
     * item.json, and its reporter name goes into the result.
     */
    final JiraClient.Issue issue;
    /**
     * Screenshot location; null means no screenshot part is sent.
     */
    final Uri uri;

    public JiraClient$2(JiraClient.Issue issue, Uri uri) {
        this.issue = issue;
        this.uri = uri;
    }

    @Override
    public final Object call(Object el) {
        JiraClient.IssueResponse response = (JiraClient.IssueResponse) el;

        String feedId = this.issue.fields.getFeedId();
        Section section;

        final RequestBody historyBody, selectedSectionBody, itemBody, stateBody, favoritesBody, requestsBody,
                screenshotBody, experimentsBody, networkInfoBody;

        // Selected section state.
        if (feedId != null && (section = FlipboardManager.getInstance().getUser().findSection(feedId)) != null) {
            // The section is looked up only when the issue names a feed and the current user has a
            // matching section; otherwise the part stays null. The map keys are the names seen in
            // the attachment, not the Section fields they are read from.
            android.support.v4.util.ArrayMap<String, Object> selectedSection = new android.support.v4.util.ArrayMap<>();
            selectedSection.put("inUserToc", section.loaded);
            selectedSection.put("loading", section.updating.get());
            selectedSection.put("EOF", section.readOnly);
            selectedSection.put("actionRefresh", section.notEditable);
            selectedSection.put("toc_data", section.tocSection);
            selectedSection.put("meta", section.getMeta2());
            selectedSection.put("sidebar", section.sidebarGroups);
            selectedSection.put("items", section.getItems());
            selectedSectionBody = RequestBody.create(MediaType.parse("text/json"), JsonParser.toJson(selectedSection));
        } else {
            selectedSectionBody = null;
        }

        // Item data, if any.
        if (this.issue.itemData != null) {
            // itemData is already a string and is sent as-is, without being serialized again.
            itemBody = RequestBody.create(MediaType.parse("text/json"), this.issue.itemData);
        } else {
            itemBody = null;
        }

        // User state and favorites are attached on every submission, whatever their content.
        UserState userState = FlipboardManager.getInstance().getUser().createUserState();
        stateBody = RequestBody.create(MediaType.parse("text/json"), userState.toString());
        favoritesBody = RequestBody.create(MediaType.parse("text/json"), JsonParser.toJson(FavoritesRepository.getCachedData()));

        // The loaded entries are copied into a new list, so the trimming below works on that copy.
        List requestLogEntries = new ArrayList(RequestLog.loadEntries());
        if (!requestLogEntries.isEmpty()) {
            // Keeps the last 200 entries: with 250 entries the view spans indices 50 to 249.
            if (requestLogEntries.size() > 200) {
                // only get last 200 network requests
                requestLogEntries = requestLogEntries.subList(requestLogEntries.size() - 200, requestLogEntries.size());
            }
            requestsBody = RequestBody.create(MediaType.parse("text/json"), JsonParser.toJson(requestLogEntries));
        } else {
            requestsBody = null;
        }
        // Upload screenshot
        if (uri != null) {
            // Only the URI's path is used, so the URI must point to a local file.
            MediaType mediaType = MediaType.parse("image/*");
            screenshotBody = RequestBody.create(mediaType, new File(uri.getPath()));
        } else {
            screenshotBody = null;
        }
        // history
        historyBody = RequestBody.create(MediaType.parse("text/json"), JsonParser.toJson(FlipboardManager.getInstance().crashInfo));

        // experiments
        experimentsBody = RequestBody.create(MediaType.parse("text/plain"), ExperimentLogger.getExperiments());

        // connection information
        android.support.v4.util.ArrayMap<String, Object> networkInfo = new android.support.v4.util.ArrayMap<>();
        // Connection details are read from the network manager at upload time, so they describe
        // the network during submission.
        networkInfo.put("connected", FlipboardManager.getInstance().getNetworkManager2().isConnected());
        networkInfo.put("wifi", FlipboardManager.getInstance().getNetworkManager2().isOnWifi());
        networkInfo.put("paused", FlipboardManager.getInstance().getNetworkManager2().getInBackground());
        networkInfo.put("network type", FlipboardManager.getInstance().getNetworkManager2().getNetworkType());
        networkInfo.put("is_metered", FlipboardManager.getInstance().getNetworkManager2().isMetered());
        networkInfo.put("reduce_data_use_setting", FlipboardManager.getInstance().getNetworkManager2().getMobileDataSetting());
        networkInfo.put("available", FlipboardManager.getInstance().getNetworkManager2().isNetworkUsable());
        networkInfoBody = RequestBody.create(MediaType.parse("text/json"), JsonParser.toJson(networkInfo));
        // onErrorReturn comes after map, so an error from the upload or from building the success
        // result becomes a failure SubmitResult and the stream ends normally.
        return JiraClient.getJiraService().attachments(response.key,
                historyBody, selectedSectionBody, itemBody, stateBody, favoritesBody,
                requestsBody, screenshotBody, experimentsBody, networkInfoBody)

                .map(new JiraClient$2$2(this, response))

                .onErrorReturn(new JiraClient$2$1(this, response));
    }
}
