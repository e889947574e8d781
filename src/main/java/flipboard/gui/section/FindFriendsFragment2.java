/*
 * Shows a paged list of users (suggestions, followers, following, or suggestions from device
 * contacts) in a RecyclerView. onCreateView picks a listKey from listType and serviceId, builds
 * the adapter and starts the first loadMore, and scrolling to the end calls loadMore again.
 * loadMore sends a FollowListRequest with this fragment as callback; for contacts it first gathers
 * emails on a background thread. onSuccess and onError update items, pageKey, hasMore and loading
 * on the UI thread and refresh the empty view. The loading flag keeps one request in flight, and
 * session events for follow changes and added accounts update the list as they arrive.
 */
package flipboard.gui.section;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import flipboard.activities.FlipboardFragment;
import flipboard.activities.ServiceLoginActivity;
import flipboard.base.JsonParser;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedSectionLink;
import flipboard.model.UserListResult;
import flipboard.model.utils.ConversionHelper;
import flipboard.service.Account;
import flipboard.service.ConfigAccessor;
import flipboard.service.FlapApi;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.UserSessionManager;
import flipboard.toolbox.EventListener;
import flipboard.toolbox.ExtensionsKt;
import flipboard.toolbox.StringFormatter;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.events.ReferralSource;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipboardIntents;
import flipboard.util.SocialActions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
The "Find Friends" and "Follow List" views for showing suggestions and connecting social accounts
 */
public final class FindFriendsFragment2 extends FlipboardFragment implements FlapApi.Callback, EventListener {

    /**
     * Which list to show; read from the "listType" argument in onCreate and switched on
     * throughout.
     */
    FlapApi.FollowListType listType;

    /**
     * Analytics-style key passed to the adapter and to the find-people screen; set in
     * onCreateView.
     */
    String listKey;
    /**
     * True from the moment loadMore sends a request until onSuccess or onError runs on the UI
     * thread.
     */
    boolean loading;
    /** true if there are more items to grab from the server. */
    boolean hasMore = true;

    /**
     * Paging token from the last response: null before the first page and again once the server
     * sends no further page.
     */
    String pageKey;
    String userId;
    String serviceId;

    ContentResolver contentResolver;
    /**
     * Kept between loadMore calls so each contacts request continues from where the previous one
     * stopped; closed in onDestroy.
     */
    Cursor contactsCursor;

    String userFullName;

    /**
     * Filled asynchronously for FOLLOWERS lists from the commentary fetch in onCreateView.
     */
    int followerCount;
    int otherSubscriberCount;

    private RecyclerView userListView;
    private ViewGroup emptyView;
    private TextView emptyTitle;
    private TextView emptyButton;
    private LinearLayoutManager layoutManager;

    SuggestedUsersAdapter adapter;

    /**
     * Set after the login screen returns, so the next success or error reports a
     * connect_find_friends event once.
     */
    private boolean reportPending = false;

    /**
     * Set only by onError; switches the empty view to network error messages.
     */
    boolean requestFailed;

    /**
     * Rows shown in the list; changed only on the UI thread, followed by notifyDataSetChanged.
     */
    final ArrayList<FeedSectionLink> items = new ArrayList<>();

    @Override
    public void onSuccess(final Object result) {
        // The result arrives as a Map and is round-tripped through JSON into UserListResult; a
        // failed parse gives null items and pageKey, which ends paging.
        UserListResult userListResult = JsonParser.fromJson(JsonParser.toJson((Map) result), UserListResult.class);
        final List<FeedSectionLink> items = userListResult != null ? userListResult.items: null;
        // The usage event is reported on the callback's thread, before the UI update is posted.
        if (reportPending) {
            reportFindFriendsUsage(items);
        }
        final String pageKey = userListResult != null ? userListResult.pageKey : null;
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (items != null) {
                    FindFriendsFragment2.this.items.addAll(items);
                }
                FindFriendsFragment2.this.pageKey = pageKey;
                // Contact suggestions page by walking the contacts cursor rather than by pageKey,
                // so a null key ends paging only for the other list types.
                if (FindFriendsFragment2.this.pageKey == null && listType != FlapApi.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                    hasMore = false;
                    if (listType == FlapApi.FollowListType.FOLLOWERS) {
                        // After the last page of a FOLLOWERS list, a marker row with the subhead
                        // "magazineFollowerCount" is appended; onEvent skips it when matching
                        // rows.
                        FeedSectionLink link = new FeedSectionLink();
                        link.subhead = "magazineFollowerCount"; // placeholder row for the magazine follower count
                        FindFriendsFragment2.this.items.add(link);
                    }
                }
                adapter.notifyDataSetChanged();
                updateEmptyView();
            }
        });
    }

    @Override
    public void onEvent(Object origin, Object value, Object arg) {
        // Only FOLLOWING_CHANGED is handled; any other event type falls through the switch with no
        // effect.
        UserSessionManager.SessionEventType eventType = (UserSessionManager.SessionEventType)value;
        switch (eventType) {
            case FOLLOWING_CHANGED: {
                Section changedSection = (Section)arg;
                if (changedSection != null) {
                    boolean modified = false;
                    for (int i = 0; i < items.size(); i++) {
                        FeedSectionLink link = items.get(i);

                        if ("magazineFollowerCount".equals(link.subhead)) {
                            continue; // special-cased placeholder row
                        }
                        // Rows are matched to the changed section by remote id, and every matching
                        // row takes the section's current followed state.
                        if (link.remoteid.equals(changedSection.tocSection.getRemoteid())) {
                            link.isFollowingAuthor = changedSection.isFollowed();
                            modified = true;
                        }
                    }

                    // A newly followed item should be prepended to the adapter, if we're in the
                    // "Following" section!
                    if (!modified && listType == FlapApi.FollowListType.FOLLOWING &&
                            changedSection.isFollowed()) {

                        FlipboardManager instance = FlipboardManager.getInstance();
                        if (userId.equals(instance.getUser().userId)) {

                            FeedSectionLink link = ConversionHelper.sectionToFeedSectionLink(changedSection, "user");
                            items.add(0, link);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView switches on listType, so these arguments must be supplied before the view
        // is created.
        Bundle arguments = getArguments();
        if (arguments != null) {
            userId = arguments.getString("uid");
            listType = FlapApi.FollowListType.valueOf(arguments.getString("listType"));
            serviceId = arguments.getString("serviceId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        switch (listType) {
            case SUGGESTED_FOLLOWERS_FROM_EMAIL:
                listKey = "find_friends_contacts";
                break;
            case SUGGESTED_FOLLOWERS:
                listKey = "find_friends";
                break;
            case FOLLOWERS:
                listKey = "followers_list";
                // Builds the commentary id for the user's posts section; the callback checks that
                // the returned item has this same id before using its counts.
                final String sectionId = "flipboard-_posts_:m:" + userId + "-0";
                FlipboardManager.getInstance().fetchCommentary(Collections.singletonList(sectionId), new kotlin.jvm.functions.Function1() {
                    @Override
                    public Object invoke(Object o) {
                        List<CommentaryResult.Item> items = ((CommentaryResult) o).items;
                        if (items != null && !items.isEmpty()) {
                            CommentaryResult.Item item = items.get(0);
                            if (sectionId.equals(item.id)) {
                                followerCount = item.authorFollowerCount;
                                // Subscribers beyond the author's followers: with subscribersCount
                                // 120 and authorFollowerCount 100, otherSubscriberCount is 20.
                                otherSubscriberCount = item.subscribersCount - followerCount;
                            }
                        }
                        return null;
                    }
                });
                // Reads the display name used for the followers list, defaulting to "user".
                userFullName = getArguments().getString("userFullName", "user");
                break;
            case FOLLOWING:
                listKey = "self_followers_list";
                break;
        }

        ViewGroup view = (ViewGroup) inflater.inflate(flipboard.app.R.layout.user_list, null);
        userListView = (RecyclerView)view.findViewById(flipboard.app.R.id.user_list_view);
        layoutManager = new LinearLayoutManager(getContext());
        userListView.setLayoutManager(layoutManager);
        emptyView = (ViewGroup)view.findViewById(flipboard.app.R.id.empty);
        emptyTitle = (TextView)view.findViewById(flipboard.app.R.id.empty_title);
        emptyButton = (TextView)view.findViewById(flipboard.app.R.id.empty_button);

        boolean isSocial = !StringUtil.isEmpty(serviceId);
        // Suggestions from a social service other than Flipboard need a connected account; without
        // one, paging is disabled so loadMore sends nothing and the empty view offers a login
        // instead.
        if (listType == FlapApi.FollowListType.SUGGESTED_FOLLOWERS) {
            boolean isSocialToFlipboard = isSocial && !"flipboard".equals(serviceId);
            FlipboardManager instance = FlipboardManager.getInstance();
            boolean isLoggedIn = instance.getUser().hasAccountForService(serviceId);
            if (isSocialToFlipboard && !isLoggedIn) {
                hasMore = false;
            }
        }

        // A non-empty serviceId overrides the listKey chosen from listType; the contacts list
        // type's name can also be passed as serviceId.
        if (isSocial) {
            if (serviceId.equals(FlapApi.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                listKey = "find_friends_contacts";
            } else {

                switch (serviceId) {
                    case "flipboard":
                        listKey = "find_friends_flipboard";
                        break;
                    case "twitter":
                        listKey = "find_friends_twitter";
                        break;
                    case "facebook":
                        listKey = "find_friends_facebook";
                        break;
                    case "googleplus":
                        listKey = "find_friends_googleplus";
                        break;
                    case "weibo":
                        listKey = "find_friends_weibo";
                        break;
                    default:
                        listKey = "find_friends";
                        break;
                }
            }
        }

        adapter = new SuggestedUsersAdapter(this, listKey);
        userListView.setAdapter(adapter);
        userListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = FindFriendsFragment2.this.layoutManager;
                // Finds the adapter position of the last completely visible row, or -1 when no
                // such view exists.
                View lastVisibleView = layoutManager.findViewByPosition(layoutManager.findLastCompletelyVisibleItemPosition());

                int lastAdapterPos = -1;
                if (lastVisibleView != null) {
                    lastAdapterPos = layoutManager.getPosition(lastVisibleView);
                }
                // Loads the next page only when the last fully visible row sits at position
                // items.size(), one past the last list entry.
                if (lastAdapterPos == items.size()) {
                    loadMore();
                }
            }
        });


        // Listens to session events on the main thread for as long as the fragment's lifecycle
        // binding allows.
        FlipboardManager.getInstance().getUser().eventBus.events().compose(ReferralSource.bindToLifecycle(this)).
                observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).doOnNext(new rx.functions.Action1() {
            @Override
            public void call(Object o) {
                UserSessionManager.SessionChange sessionChange = (UserSessionManager.SessionChange) o;
                UserSessionManager.SessionEventType eventType = sessionChange.type;
                Account account = sessionChange.account;
                // When the user connects an account for this fragment's service, paging is
                // re-enabled and a first load starts; this pairs with the login button in
                // updateEmptyView.
                if (eventType == UserSessionManager.SessionEventType.ACCOUNT_ADDED && account != null && serviceId != null) {
                    if (serviceId.equals(account.getService())) {
                        hasMore = true;
                        loadMore();
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }).subscribe();

        // Registers for onEvent follow changes; onDestroy removes the observer.
        FlipboardManager.getInstance().getUser().addObserver(this);

        // loadMore sets loading before returning, so the next updateEmptyView shows the list
        // rather than the empty message while the first page loads.
        loadMore();
        updateEmptyView();

        return view;
    }

    /**
     * Stops observing the user and closes the contacts cursor.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        FlipboardManager.getInstance().getUser().removeObserver(this);

        if (contactsCursor != null) {
            contactsCursor.close();
        }
    }

    /**
     * Load more users, if necessary.
     */
    public void loadMore() {
        // Does nothing when paging has ended or a request is already in flight, so repeated scroll
        // callbacks send at most one request.
        if (hasMore && !loading) {
            loading = true;

            if (listType == FlapApi.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                FlipboardManager.getInstance().runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // Limits how many emails go into one request, although the limit is only
                        // checked between contacts.
                        final int maxContactsPerRequest = ConfigAccessor.getConfig().MaxNumberEmailsPerLookupRequest;

                        final ArrayList<String> emails = new ArrayList<>();
                        // Resolver and cursor are created lazily on the first contacts load, on
                        // the background thread.
                        if (contentResolver == null) {
                            contentResolver = getActivity().getContentResolver();
                        }

                        if (contactsCursor == null) {
                            contactsCursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                        }

                        Cursor emailCur;
                        String contactId;
                        final String[] params = new String[1];

                        // Walks contacts until enough emails are collected; with a limit of 50 and
                        // 49 emails gathered, a contact with 3 emails still adds all 3, giving 52.
                        while (emails.size() < maxContactsPerRequest && hasMore) {
                            if (contactsCursor.isClosed() ||
                                    !contactsCursor.moveToNext()) {
                                hasMore = false;
                                break;
                            }
                            contactId = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));
                            params[0] = contactId;
                            // Queries the email rows for the current contact id; empty addresses
                            // are skipped.
                            emailCur = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", params, null);
                            while (emailCur.moveToNext()) {
                                String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                                if (!StringUtil.isEmpty(email)) {
                                    emails.add(email);
                                }
                            }
                            emailCur.close();
                        }
                        // The request is built and submitted on the UI thread, and carries no
                        // pageKey because the cursor position does the paging.
                        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FlapApi flapApi = FlipboardManager.getInstance().flapApi;
                                FlapApi.FollowListRequest request = flapApi.new FollowListRequest(FlipboardManager.getInstance().getUser());
                                request.serviceUserId = userId;
                                request.emails = emails;
                                request.type = FlapApi.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL;
                                if (!StringUtil.isEmpty(serviceId)) {
                                    request.service = serviceId;
                                }
                                request.callback = FindFriendsFragment2.this;
                                request.submit();
                            }
                        });
                    }
                });
            } else {
                // Staff picks are requested only when no service is given or the service is
                // Flipboard.
                boolean showStaffPicks = serviceId == null || serviceId.equals("flipboard");
                FlapApi flapApi = FlipboardManager.getInstance().flapApi;
                FlapApi.FollowListRequest request = flapApi.new FollowListRequest(FlipboardManager.getInstance().getUser());
                request.serviceUserId = userId;
                request.pageKey = pageKey;
                request.type = listType;
                request.showStaffPicks = showStaffPicks;
                if (!StringUtil.isEmpty(serviceId)) {
                    request.service = serviceId;
                }
                request.callback = this;
                request.submit();
            }
        }
    }

    /**
     * Shows or hides the empty view and sets its message and button.
     */
    void updateEmptyView() {
        // The empty view replaces the list only when there are no rows and no request is in
        // flight.
        if (items.isEmpty() && !loading) {
            emptyView.setVisibility(View.VISIBLE);
            userListView.setVisibility(View.GONE);
        } else {
            userListView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        // After a failed request, the message depends on whether the device currently has a
        // network connection, and no button is shown.
        if (requestFailed) {
            // Empty message for network failure
            if (FlipboardManager.getInstance().getNetworkManager2().isConnected()) {
                emptyTitle.setText(flipboard.app.R.string.find_friends_request_error_text);
            } else {
                emptyTitle.setText(flipboard.app.R.string.find_friends_no_internet_text);
            }

            emptyButton.setVisibility(View.GONE);
        } else {
            // Empty messages for other reasons
            boolean isSelf = FlipboardManager.getInstance().getUser().userId.equals(userId);
            if (listType == FlapApi.FollowListType.SUGGESTED_FOLLOWERS) {
                // find friends
                if (isSelf) {
                    boolean isSocial = !StringUtil.isEmpty(serviceId);
                    boolean isSocialToFlipboard = isSocial && !"flipboard".equals(serviceId);
                    FlipboardManager instance = FlipboardManager.getInstance();
                    boolean isLoggedIn = instance.getUser().hasAccountForService(serviceId);

                    // Three cases for the user's own suggestions: an unconnected social service
                    // prompts a login, Flipboard or no service offers invites, and a connected
                    // social service with no matches offers invites too.
                    if (isSocialToFlipboard && !isLoggedIn) {
                        ConfigService service = instance.getConfigService(serviceId);
                        String msg = getString(flipboard.app.R.string.follow_not_logged_in_to_social_network_format, service.displayName());
                        emptyTitle.setText(ExtensionsKt.fromHtml(msg));
                        emptyButton.setVisibility(View.VISIBLE);
                        emptyButton.setText(flipboard.app.R.string.login_button);
                        emptyButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), ServiceLoginActivity.class);
                                intent.putExtra("service", serviceId);
                                intent.putExtra("viewSectionAfterSuccess", false);
                                // Request code 0 is what onActivityResult checks to arm the usage
                                // report.
                                startActivityForResult(intent, 0);
                            }
                        });
                    } else if (!isSocialToFlipboard) {
                        emptyTitle.setText(flipboard.app.R.string.follow_empty_flipboard_suggestions);
                        showInviteButton();
                    } else {
                        ConfigService service = instance.getConfigService(serviceId);
                        String msg = instance.appContext.getString(flipboard.app.R.string.follow_empty_social_network_suggestions_format);
                        emptyTitle.setText(StringFormatter.format(msg, service.displayName()));
                        showInviteButton();
                    }
                }
            } else if (listType == FlapApi.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                if (isSelf) {
                    emptyTitle.setText(flipboard.app.R.string.follow_empty_suggestions_from_email);
                    showInviteButton();
                }
            } else if (listType == FlapApi.FollowListType.FOLLOWING) {
                // users you follow
                if (isSelf) {
                    emptyTitle.setText(flipboard.app.R.string.follow_self_empty_following_list);
                    emptyButton.setVisibility(View.VISIBLE);
                    emptyButton.setText(flipboard.app.R.string.find_people_to_follow_button);
                    emptyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FlipboardIntents.startFindPeople(getActivity(), FlipboardManager.getInstance().getUser().userId, listKey);
                        }
                    });
                } else {
                    emptyTitle.setText(flipboard.app.R.string.follow_someone_else_empty_following_list);
                    emptyButton.setVisibility(View.GONE);
                }
            } else if (listType == FlapApi.FollowListType.FOLLOWERS) {
                // users who follow you
                if (isSelf) {
                    emptyTitle.setText(flipboard.app.R.string.follow_self_empty_followers_list);
                    showInviteButton();
                } else {
                    emptyTitle.setText(flipboard.app.R.string.follow_someone_else_empty_followers_list);
                    emptyButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows the invite button, which opens an email with the invite subject and HTML body from
     * string resources.
     */
    private void showInviteButton() {
        emptyButton.setVisibility(View.VISIBLE);
        emptyButton.setText(flipboard.app.R.string.follow_invite_friends_button);
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SocialActions.sendEmail(getFlipboardActivity(), getString(flipboard.app.R.string.follow_invite_email_subject), getString(flipboard.app.R.string.follow_invite_email_body_html));
            }
        });
    }

    @Override
    public void onError(String message) {
        // A pending usage report is sent with null items, which records success as 0.
        if (reportPending) {
            reportFindFriendsUsage((List<FeedSectionLink>) null);
        }
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A failure stops paging for good and clears the page key; only an account-added
                // session event sets hasMore back to true.
                requestFailed = true;
                loading = false;
                hasMore = false;
                pageKey = null;
                adapter.notifyDataSetChanged();
                updateEmptyView();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result for request code 0, successful or not, arms the report for the next request
        // outcome.
        if (requestCode == 0) {
            reportPending = true;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records success 1 and the number of rows when items were returned, otherwise success 0, then
     * clears reportPending so each login reports once.
     */
    private void reportFindFriendsUsage(List<FeedSectionLink> items) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.connect_find_friends, UsageEvent.EventCategory.social).
                set(UsageEvent.CommonEventData.target_id, serviceId);
        if (items != null) {
            event.set(UsageEvent.CommonEventData.success, 1);
            event.set(UsageEvent.CommonEventData.num_items, items.size());
        } else {
            event.set(UsageEvent.CommonEventData.success, 0);
        }
        event.submit();
        reportPending = false;
    }
}
