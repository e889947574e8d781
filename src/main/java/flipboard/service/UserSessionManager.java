/*
 * Holds one user's session: followed and pending sections, accounts, magazines and the user state
 * that is synced with the server, with each change reported to observers and on eventBus through
 * fireChange. initialize loads the stored data on the I/O scheduler, puts the cover stories first
 * and sets ready; for a real uid it then starts refreshUserInfo, fetchUserState and
 * fetchMagazines. Each TOC change goes through syncSections, which stores the TOC, copies it into
 * the user state and lets saveState upload it on a single-thread scheduler. fetchUserState takes a
 * server state only while no upload is pending and its revision isn't older, then rebuilds the TOC
 * with setSectionsFromState. Every storage key comes from key, so data of different user ids stays
 * apart.
 */
package flipboard.service;

import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import flipboard.io.UserDataStoreKt;
import flipboard.model.Ad;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.FirstRunSection;
import flipboard.model.Magazine;
import flipboard.model.MagazineListResult;
import flipboard.model.TocSection;
import flipboard.model.UserInfo;
import flipboard.model.UserService;
import flipboard.model.UserState;
import flipboard.model.WebLink;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.UnreadNotificationsResponse;
import flipboard.toolbox.EventListener;
import flipboard.toolbox.Notifier;
import flipboard.toolbox.events.MessageBus;
import flipboard.util.Logger2;
import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * The signed-in user (or the anonymous one, whose uid is "0"): the user's service accounts, the
 * sections they follow (the TOC), their magazines and their user state (muted authors and
 * domains, kept on the server with getState/putState). Observers get a {@link SessionEventType}
 * whenever one of these changes; the same changes are sent on {@link #eventBus}.
 *
 * The TOC, accounts and magazines are kept on the device per user id; the user state, which
 * holds the TOC too, is kept on the server as well.
 */
public class UserSessionManager extends Notifier<UserSessionManager, UserSessionManager.SessionEventType, Object> {

    /**
     * The uid of the session without a user. hasUid compares against it, and the constructor turns
     * a null uid into it.
     */
    public static final String ANONYMOUS_UID = "0";

    static final Logger2 log = Logger2.getLogger("user");

    /** How long a fetched user state counts as fresh. */
    private static final long STATE_REFRESH_INTERVAL = 5 * 60 * 1000L;

    /**
     * A preference key shared by all users (it doesn't go through key), set whenever a section is
     * unfollowed.
     */
    private static final String KEY_REMOVED_SECTION = "user_removed_section";

    /** Runs the state uploads one at a time, in order. */
    private static final Scheduler STATE_UPLOADS = Schedulers.from(Executors.newSingleThreadExecutor());

    /**
     * Fixed for the session and part of every storage key built by key.
     */
    public final String userId;

    /** The followed sections in TOC order; the first one is the cover stories (home) section. */
    public final List<Section> sections = new CopyOnWriteArrayList<>();
    /** Sections opened but not followed, kept so they can be found by id while they're shown. */
    public final List<Section> pendingSections = new CopyOnWriteArrayList<>();
    /** The user's accounts by service id. */
    public final Map<String, Account> accounts = new LinkedHashMap<>();

    /** Changes of this session (sections, accounts, magazines, ...). */
    public final MessageBus<SessionChange, SessionEventType> eventBus = new MessageBus<>();
    /** Items the user hid, muted or flagged, so views can take them out. */
    public final MessageBus<UserEvent, HideReason> itemEvents = new MessageBus<>();

    /** When the sections were last refreshed (ms). */
    public long lastRefresh;
    /**
     * Set on every getState answer, even one that isn't taken. It is 0 until then, so
     * shouldRefresh starts out true.
     */
    private long lastStateFetch;

    /**
     * Taken from the user info in refreshUserInfo.
     */
    public boolean privateProfile;
    /** The user's answer to the rate-me prompt ("yes"/"no"), null when not answered. */
    public String rateMeReply;
    /**
     * Set by fetchUnreadNotificationCount and zeroed by clearUnreadNotifications; it is not stored
     * on the device.
     */
    public int unreadNotificationCount;

    /** Magazines the user owns. */
    public List<Magazine> magazines = new ArrayList<>();
    /** Magazines the user contributes to but doesn't own. */
    public List<Magazine> contributorMagazines = new ArrayList<>();

    /**
     * Null until it is loaded, fetched or made by createUserState; reset sets it back to null.
     */
    private UserState userState;
    /** State uploads queued or running; while there are any, a fetched state is older than ours. */
    private final AtomicInteger uploadsPending = new AtomicInteger();
    /**
     * Kept only in memory: hidden urls last as long as this session object and are cleared by
     * reset.
     */
    private final Set<String> hiddenItemUrls = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Kept only in memory and never stored.
     */
    private List<String> bugReportEmails;
    /**
     * A cache of the stored settings, filled by the first get.
     */
    private Map<String, Boolean> notificationSettings;
    /**
     * Set by initialize on the I/O thread once load has run; reset doesn't clear it.
     */
    private boolean ready;

    public UserSessionManager(String uid) {
        // A null uid makes an anonymous session.
        this.userId = uid == null ? ANONYMOUS_UID : uid;
    }

    // ---- identity and accounts ----------------------------------------------------------------

    public boolean hasUid() {
        // Anonymous sessions skip uploads and server fetches: saveState, fetchUserState,
        // fetchMagazines and fetchUnreadNotificationCount all check this.
        return !ANONYMOUS_UID.equals(userId);
    }

    public boolean isLoggedOut() {
        return !hasUid();
    }

    public boolean hasNoFlipboardAccount() {
        return getAccountForService("flipboard") == null;
    }

    /** Whether the first launch has been completed (or skipped, or ended by signing in). */
    public boolean hasCompletedFirstLaunch() {
        // Answered by the app-wide first-launch flag, not by anything this session holds.
        return !FlipboardManager.getInstance().isFirstLaunch();
    }

    /** Whether the stored data of this user has been loaded by {@link #initialize()}. */
    public boolean isReady() {
        return ready;
    }

    /**
     * Sets the accounts from the user info's services (the read-later services are accounts too).
     * Observers hear of each account that was added or removed.
     */
    public void setServices(List<UserService> services, List<UserService> readLaterServices) {
        // The map is rebuilt under one lock, so readers never see it half filled, and the old
        // entries are copied first so the differences can be found. Example: with before {a, b}
        // and services {b, c}, c is reported ADDED and then a REMOVED; b is replaced by a new
        // Account but is reported as neither.
        Map<String, Account> before;
        synchronized (accounts) {
            before = new HashMap<>(accounts);
            accounts.clear();
            addServices(services);
            addServices(readLaterServices);
        }
        // Saved before the observers hear, so a listener that reads storage finds the new
        // accounts.
        saveAccounts();
        // The events are sent outside the lock, over a copy of the accounts.
        for (Account account : new ArrayList<>(accounts.values())) {
            if (!before.containsKey(account.getService())) {
                fireAccountChange(SessionEventType.ACCOUNT_ADDED, account);
            }
        }
        for (Account account : before.values()) {
            if (!accounts.containsKey(account.getService())) {
                fireAccountChange(SessionEventType.ACCOUNT_REMOVED, account);
            }
        }
    }

    /**
     * Account events carry the account both to the observers and on the bus, with no section.
     */
    private void fireAccountChange(SessionEventType type, Account account) {
        notify(type, account);
        eventBus.send(new SessionChange(type, this, null, account));
    }

    /**
     * Callers hold the accounts lock. A service without an id is skipped, and a repeated id keeps
     * the last entry, so a read-later service replaces a regular one with the same id.
     */
    private void addServices(List<UserService> services) {
        if (services != null) {
            for (UserService userService : services) {
                if (userService.getService() != null) {
                    accounts.put(userService.getService(), new Account(userService));
                }
            }
        }
    }

    public Account getAccountForService(String service) {
        synchronized (accounts) {
            // A null service gives null without a lookup.
            return service == null ? null : accounts.get(service);
        }
    }

    public boolean hasAccountForService(String service) {
        return getAccountForService(service) != null;
    }

    /** Whether the user is signed in with a flipboard account. */
    public boolean isLoggedIn() {
        return !hasNoFlipboardAccount();
    }

    /** The account the compose screen names by its id there: the account's service. */
    public Account getAccountById(String accountId) {
        // A linear search on the service id, so for a non-null id it finds the same account as
        // getAccountForService.
        synchronized (accounts) {
            for (Account account : accounts.values()) {
                if (accountId != null && accountId.equals(account.getService())) {
                    return account;
                }
            }
        }
        return null;
    }

    public String getUsernameFor(String service) {
        Account account = getAccountForService(service);
        return account == null ? null : account.userInfo.getScreenname();
    }

    /** The email addresses of the user's accounts, e.g. to offer as reporter of a bug. */
    public List<String> getEmailAddresses() {
        // Duplicates are dropped and the first-seen order is kept. Accounts without an email are
        // skipped, so the list may be empty.
        List<String> emails = new ArrayList<>();
        synchronized (accounts) {
            for (Account account : accounts.values()) {
                String email = account.userInfo.getEmail();
                if (email != null && !emails.contains(email)) {
                    emails.add(email);
                }
            }
        }
        return emails;
    }

    /** True when the user has a read-later (subscription) service to save items to. */
    public boolean isSupported() {
        return findSubscriptionService() != null;
    }

    /** The first of the user's services that the config marks as a subscription service. */
    public ConfigService findSubscriptionService() {
        // The order follows the accounts map, which keeps insertion order, so the first matching
        // account that was added wins.
        synchronized (accounts) {
            for (String service : accounts.keySet()) {
                ConfigService configService = FlipboardManager.getInstance().getConfigService(service);
                if (configService != null && configService.isSubscriptionService) {
                    return configService;
                }
            }
        }
        return null;
    }

    public String getSubscriptionServiceId() {
        ConfigService service = findSubscriptionService();
        return service == null ? null : service.id;
    }

    /** "none" without an account at the service, else its subscription level ("premium", ...) or "standard". */
    public String getSubscriptionStatus(String service) {
        // Example: no account gives "none", and an account whose level is null gives "standard".
        Account account = getAccountForService(service);
        if (account == null) {
            return "none";
        }
        String level = account.userInfo.getSubscriptionLevel();
        return level != null ? level : "standard";
    }

    /** Whether the user can read the paywalled content of a service: "subscriber", "registered" or "none". */
    public String getPaywallStatus(String service) {
        // Only whether there is an account and its isPremium decide the answer; the service's
        // config is not consulted.
        Account account = getAccountForService(service);
        if (account == null) {
            return "none";
        }
        return account.isPremium() ? "subscriber" : "registered";
    }

    /** The links of the service's config for this user (account pages and the like). */
    public List<WebLink> getWebLinks(String service) {
        List<WebLink> links = new ArrayList<>();
        ConfigService configService = FlipboardManager.getInstance().getConfigService(service);
        // The subscribe link is offered only while the user has no account at the service, so the
        // list holds at most one link and is empty once the user has an account.
        if (configService != null && configService.subscribeWebLink != null && getAccountForService(service) == null) {
            links.add(new WebLink(configService.displayName(), configService.subscribeWebLink));
        }
        return links;
    }

    /** Whether the item was posted by one of the user's accounts. */
    public boolean isFromUser(FeedItem item) {
        // The item's service picks the account, and that account's id must equal the item's
        // userid. No account, or no account id, gives false.
        Account account = getAccountForService(item.getService());
        return account != null && account.getAccountId() != null && account.getAccountId().equals(item.getUserid());
    }

    /** After a relogin with another user id the private sections of that service are gone. */
    public void removePrivateSections(String service) {
        // The private sections are collected first and removed in one removeAll, which copies the
        // copy-on-write list once rather than once per section. service must not be null.
        List<Section> removed = new ArrayList<>();
        for (Section section : sections) {
            if (service.equals(section.tocSection.getService()) && section.tocSection.get_private()) {
                removed.add(section);
            }
        }
        sections.removeAll(removed);
        // syncSections stores and uploads the shorter TOC. The removed sections do not move to
        // pendingSections, unlike in unfollowSection.
        syncSections();
        fireChange(SessionEventType.SECTIONS_CHANGED, null);
    }

    /** After a relogin as the same user the account's sections are bound to the new account data. */
    public void markSectionsForAccount(Account account) {
        if (account == null) {
            return;
        }
        for (Section section : sections) {
            if (account.getService().equals(section.tocSection.getService())) {
                // Only saveSections follows, storing the TOC on the device; no observer is told.
                section.tocSection.setUserid(account.getAccountId());
            }
        }
        saveSections();
    }

    // ---- sections ---------------------------------------------------------------------------

    /** The followed or pending section with this remote id, or null. */
    public Section findSection(String remoteId) {
        if (remoteId == null) {
            return null;
        }
        // Followed sections are searched first, so a section that is in both lists is found as
        // followed.
        for (Section section : sections) {
            if (section.matchesRemoteId(remoteId)) {
                return section;
            }
        }
        for (Section section : pendingSections) {
            if (section.matchesRemoteId(remoteId)) {
                return section;
            }
        }
        return null;
    }

    /** The known section of the link, or a new (pending) one for it; null without a link. */
    public Section getSectionForLink(FeedSectionLink link) {
        if (link == null) {
            return null;
        }
        for (Section section : sections) {
            if (section.matchesLink(link)) {
                return section;
            }
        }
        for (Section section : pendingSections) {
            if (section.matchesLink(link)) {
                return section;
            }
        }
        // The new section is registered as pending, so lookups by its remote id find it from now
        // on.
        Section section = new Section(link);
        addPendingSection(section);
        return section;
    }

    /**
     * The known section with the remote id, or a new pending one made of the given fields; the user's magazine of that
     * id gives it its current title and its owner.
     */
    public Section createSection(String remoteId, String feedType, String title, String service, String imageUrl) {
        // An existing section is reused even when the other arguments differ; they only shape a
        // new one.
        Section section = findSection(remoteId);
        if (section == null) {
            section = new Section(remoteId, feedType, title, service, imageUrl, false);
            addPendingSection(section);
        }
        // The magazine lookup also matches on magazineTarget. A match overwrites the title and
        // owner of any section found, even a followed one, and nothing is saved.
        Magazine magazine = getMagazine(remoteId);
        if (magazine != null) {
            section.tocSection.title = magazine.title;
            section.tocSection.setUserid(magazine.author.userid);
        }
        return section;
    }

    /** Remembers a section that is shown but not followed. */
    public void addPendingSection(Section section) {
        // A section whose id is already known, followed or pending, is not added again.
        if (findSection(section.tocSection.getRemoteid()) == null) {
            pendingSections.add(section);
        }
    }

    /** The notifications section of the flipboard account, null without that account. */
    public Section getFlipboardSection() {
        return getAccountForService("flipboard") == null ? null : getNotificationsSection();
    }

    /** The cover stories (home) section, made when the TOC doesn't have it. */
    public Section getCoverStories() {
        // Looked up by HOME_ID, which is also how putCoverStoriesFirst finds the cover stories
        // when none is followed.
        Section section = findSection(Section.HOME_ID);
        if (section == null) {
            section = new Section(Section.HOME_ID, null, null, Section.defaultService, null, false);
            addPendingSection(section);
        }
        return section;
    }

    public Section getNotificationsSection() {
        Section section = findSection(Section.notificationsId);
        if (section == null) {
            section = new Section(Section.notificationsId, null, null, Section.defaultService, null, false);
            addPendingSection(section);
        }
        return section;
    }

    /**
     * Registers the section so that lookups by its id find it while it's shown; it is not followed
     * and nobody is told. Returns the known section of that id.
     */
    public Section addSection(Section section) {
        // When a section with that id already exists, the given one isn't added and the existing
        // one is returned, so callers must use the result.
        addPendingSection(section);
        return findSection(section.tocSection.getRemoteid());
    }

    /** Follows the section: it goes to the end of the TOC, after the cover stories. */
    private Section follow(Section section, boolean notify, String from) {
        // A section already followed (by sameAs) is returned unchanged. Otherwise the section
        // leaves pending, gets a new id and goes to the end of the TOC.
        Section known = null;
        for (Section s : sections) {
            if (s.sameAs(section)) {
                known = s;
            }
        }
        if (known != null) {
            return known;
        }
        pendingSections.remove(section);
        section.id = nextSectionId();
        sections.add(section);
        // Called after adding, so following into an empty TOC also puts the cover stories in
        // front.
        putCoverStoriesFirst();
        // Stores and uploads the TOC before any observer hears.
        syncSections();
        log.info("follow %s from %s", section.tocSection.getRemoteid(), from);
        // Without notify nobody hears of the new section, except that FOLLOWING_CHANGED is sent
        // for a profile feed either way.
        if (notify) {
            fireChange(SessionEventType.SECTION_ADDED, section);
            fireChange(SessionEventType.SECTIONS_CHANGED, section);
        }
        if (section.isProfileFeed()) {
            fireChange(SessionEventType.FOLLOWING_CHANGED, section);
        }
        return section;
    }

    /** Keeps the cover stories (home) section first in the TOC, as the TOC views and the profile's count expect. */
    private void putCoverStoriesFirst() {
        // Already first, so nothing changes; the callers save afterwards.
        if (!sections.isEmpty() && sections.get(0).isHomeSection()) {
            return;
        }
        Section home = null;
        for (Section s : sections) {
            if (s.isHomeSection()) {
                home = s;
            }
        }
        // No home section is followed, so the cover stories section is taken, either pending or
        // newly made, leaves pending and gets an id.
        if (home == null) {
            home = getCoverStories();
            pendingSections.remove(home);
            home.id = nextSectionId();
        } else {
            // It is removed and then put back at index 0, so the other sections keep their order.
            sections.remove(home);
        }
        sections.add(0, home);
    }

    private int nextSectionId() {
        // Example: ids 1, 2 and 5 give 6, and an empty TOC gives 1. Ids can have gaps after
        // unfollows.
        int max = 0;
        for (Section s : sections) {
            max = Math.max(max, s.id);
        }
        return max + 1;
    }

    /**
     * Follows the section. With refresh its feed is fetched right away; with notify observers hear
     * of it. The ad metric and item are those of a promoted section being followed, if any.
     */
    public Section followSection(Section section, boolean notify, boolean refresh, String from, String adMetric, Ad adItem) {
        // follow may return a section that was already followed instead of the argument; that
        // section is the one refreshed and returned.
        Section followed = follow(section, notify, from);
        if (adMetric != null) {
            // The ad impression is logged even when the section was already followed.
            AdManager.logImpression(adMetric, adItem, false, false);
        }
        if (refresh) {
            // userRequested is false, so the fetch is sent as an auto refresh.
            SectionUpdater.refreshSection(followed, false);
        }
        return followed;
    }

    /** Unfollows the section (it stays known as pending while it's shown). */
    public void unfollowSection(Section section) {
        // No origin is given (empty string) and there is no ad.
        unfollowSection(section, "", null, null);
    }

    public void unfollowSection(Section section, String from, String adMetric, Ad adItem) {
        // The known instance with the same remote id is removed, so a different object for the
        // same section still unfollows it. Nothing happens when the section isn't followed.
        Section known = findSection(section.tocSection.getRemoteid());
        Section removed = known != null ? known : section;
        if (!sections.remove(removed)) {
            return;
        }
        // Id 0 marks a section that isn't in the TOC. It goes to pending so that lookups still
        // find it.
        removed.id = 0;
        pendingSections.add(removed);
        syncSections();
        // Set on every unfollow; nothing in this class clears it.
        FlipboardManager.getInstance().getPreferences().edit().putBoolean(KEY_REMOVED_SECTION, true).apply();
        if (adMetric != null) {
            AdManager.logImpression(adMetric, adItem, false, false);
        }
        log.info("unfollow %s from %s", removed.tocSection.getRemoteid(), from);
        fireChange(SessionEventType.SECTION_REMOVED, removed);
        fireChange(SessionEventType.SECTIONS_CHANGED, removed);
        // FOLLOWING_CHANGED is sent only for profile feeds.
        if (removed.isProfileFeed()) {
            fireChange(SessionEventType.FOLLOWING_CHANGED, removed);
        }
    }

    /** Whether the user ever removed a section from the TOC (an empty TOC may then be wanted). */
    public static boolean hasRemovedSection() {
        // Read from the shared preferences, not per user, so an unfollow by any user counts.
        return FlipboardManager.getInstance().getPreferences().getBoolean(KEY_REMOVED_SECTION, false);
    }

    /** Moves the section at TOC position from to position to. */
    public void moveSection(int from, int to) {
        // Positions out of range, or equal ones, are ignored. Example: with [A,B,C,D], moving from
        // 1 to 3 removes B, giving [A,C,D], and then inserts it at 3, giving [A,C,D,B].
        if (from < 0 || from >= sections.size() || to < 0 || to >= sections.size() || from == to) {
            return;
        }
        // The order is changed in a copy and then written back. Ids keep their values.
        List<Section> ordered = new ArrayList<>(sections);
        ordered.add(to, ordered.remove(from));
        sections.clear();
        sections.addAll(ordered);
        syncSections();
        fireChange(SessionEventType.SECTIONS_CHANGED, null);
    }

    /** Follows the first-launch default sections after the given TOC position. */
    public void addFirstLaunchSections(ConfigFirstLaunch config, int position, String from) {
        // With no default sections nothing is followed, not even the cover stories.
        if (config.DefaultSections == null) {
            return;
        }
        // The cover stories are followed first, so the defaults land after them.
        if (findSection(Section.HOME_ID) == null) {
            follow(getCoverStories(), false, from);
        }
        for (FirstRunSection firstRunSection : config.DefaultSections) {
            // A default that is already followed is skipped, and a missing title becomes the empty
            // string.
            if (findSection(firstRunSection.remoteid) == null || !findSection(firstRunSection.remoteid).isFollowed()) {
                follow(new Section(firstRunSection, firstRunSection.title != null ? firstRunSection.title : ""), false, from);
            }
        }
        // follow was called with notify false, so this one SECTIONS_CHANGED stands for all of
        // them; FOLLOWING_CHANGED may still have been sent for each profile feed.
        fireChange(SessionEventType.SECTIONS_CHANGED, null);
    }

    /** Saves a section whose descriptor changed (called off the main thread). */
    public void updateSection(Section section) {
        // Pending sections aren't stored, so changes to them stay in memory; nothing is uploaded
        // here.
        if (sections.contains(section)) {
            saveSections();
        }
    }

    /** Refreshes the feeds of all followed sections. */
    public void refreshSections(boolean userRequested) {
        // Fetches all followed sections in one request, three items each, with wasAutoRefresh set
        // to the negation of userRequested.
        SectionUpdater.refreshSectionCollection(new ArrayList<>(sections), !userRequested, 3);
        markRefreshed();
    }

    public void markRefreshed() {
        lastRefresh = System.currentTimeMillis();
    }

    /** Whether the user state is old enough to be fetched again. */
    public boolean shouldRefresh(long now) {
        // Example: last fetch at 1,000,000 ms and now at 1,300,000 gives 300,000, which is at
        // least 300,000 (five minutes), so true. With no fetch yet, lastStateFetch is 0 and this
        // is true.
        return now - lastStateFetch >= STATE_REFRESH_INTERVAL;
    }

    // ---- hidden and muted items ---------------------------------------------------------------

    /** Whether the item's author or source domain is muted. */
    public boolean isMuted(FeedItem item) {
        // The field is read once, so a state swapped in by fetchUserState during the loops can't
        // mix two states.
        UserState state = userState;
        if (state == null || item == null) {
            return false;
        }
        // An author entry matches on authorID and, if it names a service, on the item's service as
        // well; an entry without a service mutes that id on every service.
        for (UserState.MutedAuthor author : state.state.data.mutedAuthors) {
            if (author.authorID != null && author.authorID.equals(item.getUserid())
                    && (author.serviceName == null || author.serviceName.equals(item.getService()))) {
                return true;
            }
        }
        // Domains must match exactly.
        return item.getSourceDomain() != null && state.state.data.mutedSourceDomains.contains(item.getSourceDomain());
    }

    /** Whether the user hid the item (by its url) or muted its author or domain. */
    public boolean isHidden(FeedItem item) {
        // A null item is never hidden.
        return item != null && ((item.getSourceURL() != null && hiddenItemUrls.contains(item.getSourceURL())) || isMuted(item));
    }

    /** Hides the item (by its url) on this device. */
    public void hideItemUrl(FeedItem item) {
        // Items without a source url can't be hidden this way.
        if (item.getSourceURL() != null) {
            hiddenItemUrls.add(item.getSourceURL());
        }
    }

    public void muteAuthors(List<UserState.MutedAuthor> authors) {
        // An empty state is made when there is none, so muting works before the first fetch.
        // Authors already muted are not added twice.
        List<UserState.MutedAuthor> muted = createUserState().state.data.mutedAuthors;
        for (UserState.MutedAuthor author : authors) {
            if (findMutedAuthor(muted, author) == null) {
                muted.add(author);
            }
        }
        // saveState stores the state and, for a signed-in user, uploads it.
        saveState();
        fireChange(SessionEventType.MUTED_AUTHORS_CHANGED, null);
    }

    /** Takes the authors off the muted list; the caller saves the state and tells the listeners. */
    public void unmuteAuthors(List<UserState.MutedAuthor> authors) {
        List<UserState.MutedAuthor> muted = createUserState().state.data.mutedAuthors;
        for (UserState.MutedAuthor author : authors) {
            UserState.MutedAuthor found = findMutedAuthor(muted, author);
            if (found != null) {
                muted.remove(found);
            }
        }
    }

    /**
     * Entries match on an equal authorID and an equal service name, where two null names count as
     * equal. An entry without an authorID never matches.
     */
    private static UserState.MutedAuthor findMutedAuthor(List<UserState.MutedAuthor> muted, UserState.MutedAuthor author) {
        for (UserState.MutedAuthor m : muted) {
            if (m.authorID != null && m.authorID.equals(author.authorID)
                    && (m.serviceName == null ? author.serviceName == null : m.serviceName.equals(author.serviceName))) {
                return m;
            }
        }
        return null;
    }

    public void muteSourceDomain(String domain) {
        // A null domain, or one that is already muted, changes nothing and nobody is told.
        List<String> domains = createUserState().state.data.mutedSourceDomains;
        if (domain != null && !domains.contains(domain)) {
            domains.add(domain);
            saveState();
            // Domain changes use MUTED_AUTHORS_CHANGED as well.
            fireChange(SessionEventType.MUTED_AUTHORS_CHANGED, null);
        }
    }

    public void unmuteSourceDomains(List<String> domains) {
        // Saved and announced even when none of the domains was muted.
        createUserState().state.data.mutedSourceDomains.removeAll(domains);
        saveState();
        fireChange(SessionEventType.MUTED_AUTHORS_CHANGED, null);
    }

    // ---- user state -------------------------------------------------------------------------

    public boolean hasUserState() {
        // Unlike getUserState, this doesn't make a state.
        return userState != null;
    }

    /** The user state; callers read it without a null check, so a user without one gets an empty one. */
    public UserState getUserState() {
        return createUserState();
    }

    /** The user state, made (empty, revision 0) when the user has none yet. */
    public UserState createUserState() {
        // The state is made only once. Example: userId "1234" gives userid 1234; an anonymous
        // state keeps the default userid. A uid that isn't a decimal number makes parseLong throw.
        if (userState == null) {
            UserState state = new UserState();
            if (hasUid()) {
                state.userid = Long.parseLong(userId);
            }
            userState = state;
        }
        return userState;
    }

    /** Applies the change to the user state, then saves and uploads it. */
    public void pushUserState(Action1<UserState> change) {
        // The change runs on the caller's thread, on the live state object, before the state is
        // stored.
        change.call(createUserState());
        saveState();
    }

    /**
     * Saves the user state on the device and uploads it (putState). Uploads go one after another,
     * each with the state as it is when its turn comes, so the server ends with the latest one.
     */
    public void saveState() {
        // The state is stored under this user's key on every call, anonymous users included; only
        // a signed-in user uploads.
        final UserState state = createUserState();
        UserDataStoreKt.getUserPersister().put(key("state"), state);
        if (!hasUid()) {
            return;
        }
        // Counted before scheduling, so fetchUserState sees the upload as pending at once and
        // won't let a server state replace local changes that haven't been sent.
        uploadsPending.incrementAndGet();
        Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() {
                // Runs on the single upload thread and blocks it until the answer arrives, so the
                // next upload waits. It sends the object captured at the call, with whatever
                // changes that object has by then.
                return new UserStateUploader(FlipboardManager.getInstance().getFlapClient2()).call(state).toBlocking().first();
            }
        }).subscribeOn(STATE_UPLOADS).subscribe(new Subscriber<Object>() {
            @Override
            public void onNext(Object result) {
                // Only the revision in the server's answer is taken; the rest of the local state
                // stays and is stored again. An answer that isn't a UserState changes nothing.
                if (result instanceof UserState) {
                    state.revision = ((UserState) result).revision;
                    UserDataStoreKt.getUserPersister().put(key("state"), state);
                }
                // Decremented on success and on error alike, so the count returns to zero once
                // every queued upload has ended.
                uploadsPending.decrementAndGet();
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                uploadsPending.decrementAndGet();
                log.warn("putState failed: %s", e);
                // The local state stays stored and is sent again only with the next saveState.
                fireChange(SessionEventType.SYNC_FAILED, null);
            }
        });
    }

    /** Fetches the user state from the server; the listener (may be null) hears of the result. */
    public void syncUserState(final EventListener<UserSessionManager, SessionEventType, Object> listener) {
        // On success the listener gets MUTED_AUTHORS_CHANGED with the state in force, even when
        // the server's state wasn't taken; on failure it gets SYNC_FAILED with the message. An
        // anonymous session gets no answer at all, since fetchUserState returns at once.
        fetchUserState(new FlapApi.Callback<UserState>() {
            @Override
            public void onSuccess(UserState data) {
                if (listener != null) {
                    listener.onEvent(UserSessionManager.this, SessionEventType.MUTED_AUTHORS_CHANGED, data);
                }
            }

            @Override
            public void onError(String message) {
                if (listener != null) {
                    listener.onEvent(UserSessionManager.this, SessionEventType.SYNC_FAILED, message);
                }
            }
        });
    }

    /** The board suggestions for this user, fetched from the server on the I/O scheduler. */
    public Observable<RecommendedBoards> fetchRecommendedBoards() {
        return FlipboardManager.getInstance().getFlapClient2().getClient().getRecommendedBoards().subscribeOn(Schedulers.io());
    }

    /** Fetches the user state (getState) when the server has a newer revision, and keeps it (on the main thread). */
    public void fetchUserState(final FlapApi.Callback callback) {
        // Anonymous sessions don't fetch, and the callback is not called.
        if (!hasUid()) {
            return;
        }
        // Sends the local revision, or null when there is no state, so the server can tell whether
        // it has a newer one.
        Integer revision = userState == null ? null : userState.revision;
        FlipboardManager.getInstance().getFlapClient2().getClient().getUserState(revision)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()) // with the follows, so none comes between the check and the set
                .subscribe(new Subscriber<UserState>() {
                    @Override
                    public void onNext(UserState state) {
                        // Counts as a fetch even when the answer isn't taken.
                        lastStateFetch = System.currentTimeMillis();
                        // The server state replaces ours only if it is complete, no upload is
                        // pending, and its revision is at least ours. Example: with local revision
                        // 7 and an upload pending, any answer is ignored. With no upload, revision
                        // 6 is ignored and revisions 7 or 8 are taken.
                        if (state != null && state.state != null && state.state.data != null && uploadsPending.get() == 0
                                && (userState == null || state.revision >= userState.revision)) {
                            userState = state;
                            UserDataStoreKt.getUserPersister().put(key("state"), state);
                            if (state.state.data.tocSections != null) {
                                // The server's TOC replaces the followed sections.
                                setSectionsFromState(state.state.data.tocSections);
                            }
                            // Sent only when the state was taken, since the muted lists may have
                            // changed.
                            fireChange(SessionEventType.MUTED_AUTHORS_CHANGED, null);
                        }
                        if (callback != null) {
                            // Gets the state in force, which is the local one (or null) when the
                            // answer was ignored.
                            callback.onSuccess(userState);
                        }
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        log.warn("getState failed: %s", e);
                        fireChange(SessionEventType.SYNC_FAILED, null);
                        if (callback != null) {
                            callback.onError(String.valueOf(e.getMessage()));
                        }
                    }
                });
    }

    /** Fetches the user info (userInfo) again: accounts and profile. */
    public void refreshUserInfo(final FlapApi.Callback<UserInfo> callback) {
        FlipboardManager.getInstance().getFlapClient2().getClient().userInfo(0)
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<UserInfo>() {
                    @Override
                    public void onNext(UserInfo info) {
                        // get() gives the payload. A response not marked success, or one without a
                        // payload, goes to the callback as an error carrying the server's
                        // errormessage.
                        UserInfo userInfo = info.get();
                        if (info.success && userInfo != null) {
                            privateProfile = userInfo.privateProfile;
                            setServices(userInfo.myServices, userInfo.myReadLaterServices);
                            if (callback != null) {
                                callback.onSuccess(userInfo);
                            }
                        } else if (callback != null) {
                            callback.onError(info.errormessage);
                        }
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (callback != null) {
                            callback.onError(String.valueOf(e.getMessage()));
                        }
                    }
                });
    }

    // ---- magazines --------------------------------------------------------------------------

    /** The user's own magazines followed by those the user contributes to. */
    public List<Magazine> getAllMagazines() {
        // A new list on each call, so changing it doesn't change the session.
        List<Magazine> all = new ArrayList<>(magazines);
        all.addAll(contributorMagazines);
        return all;
    }

    /** The magazine (own or contributed to) with this remote id or target. */
    public Magazine getMagazine(String id) {
        if (id == null) {
            return null;
        }
        for (Magazine magazine : getAllMagazines()) {
            // Own magazines are searched first, by remote id or by target.
            if (id.equals(magazine.remoteid) || id.equals(magazine.magazineTarget)) {
                return magazine;
            }
        }
        return null;
    }

    /** Whether the user contributes to the magazine with this target (without owning it). */
    public boolean isContributorMagazine(String magazineTarget) {
        for (Magazine magazine : contributorMagazines) {
            // A null target gives false.
            if (magazineTarget != null && (magazineTarget.equals(magazine.magazineTarget) || magazineTarget.equals(magazine.remoteid))) {
                return true;
            }
        }
        return false;
    }

    public void addMagazine(Magazine magazine) {
        // New magazines go first.
        magazines.add(0, magazine);
        saveMagazines();
        fireChange(SessionEventType.MAGAZINES_CHANGED, null);
    }

    /** Drops the (deleted) magazine from the user's magazines. */
    public void removeMagazine(Magazine magazine) {
        // Removed by equals; the contributor list isn't touched.
        magazines.remove(magazine);
        saveMagazines();
        fireChange(SessionEventType.MAGAZINES_CHANGED, null);
    }

    /** Replaces the stored magazine of the same remote id with the changed one. */
    public void updateMagazine(Magazine magazine) {
        // Found with indexOf, so Magazine.equals decides which entry counts as the same. A
        // magazine in neither list is not added, yet the lists are still saved and observers are
        // told.
        replaceMagazine(magazines, magazine);
        replaceMagazine(contributorMagazines, magazine);
        saveMagazines();
        fireChange(SessionEventType.MAGAZINES_CHANGED, null);
    }

    private static void replaceMagazine(List<Magazine> list, Magazine magazine) {
        int index = list.indexOf(magazine);
        if (index >= 0) {
            list.set(index, magazine);
        }
    }

    /** Sends the magazine's title, description, visibility and settings to the server (editMagazine). */
    public void editMagazine(Magazine magazine, FlapApi.Callback<Map<String, Object>> callback) {
        // Only sends the request; the stored magazine lists are not changed here.
        FlapApi flapApi = FlipboardManager.getInstance().flapApi;
        // EditMagazineRequest is an inner class of FlapApi, so it is created on that instance; the
        // callback gets the server's answer.
        flapApi.new EditMagazineRequest(this).start(magazine.magazineTarget, magazine.magazineVisibility, magazine.title,
                magazine.description, magazine.magazineCategory, magazine.magazineContributorsCanInviteOthers, callback);
    }

    /** Fetches the magazines the user owns and those the user contributes to. */
    public void fetchMagazines() {
        if (!hasUid()) {
            return;
        }
        FlapNetwork network = FlipboardManager.getInstance().getFlapClient2().getClient();
        // zip waits for both answers and combines them once. If either request fails, onError gets
        // the error and neither list changes.
        Observable.zip(network.getUserMagazines(userId), network.getContributorMagazines(userId),
                new rx.functions.Func2<MagazineListResult, MagazineListResult, Void>() {
                    @Override
                    public Void call(MagazineListResult own, MagazineListResult contributed) {
                        // A list missing from an answer keeps its old value.
                        if (own.magazines != null) {
                            magazines = new ArrayList<>(own.magazines);
                        }
                        if (contributed.magazines != null) {
                            List<Magazine> others = new ArrayList<>(contributed.magazines);
                            // Magazines the user owns are dropped from the contributor list,
                            // compared with equals, so each magazine appears once in
                            // getAllMagazines.
                            others.removeAll(magazines);
                            contributorMagazines = others;
                        }
                        return null;
                    }
                }).subscribeOn(Schedulers.io()).subscribe(new Subscriber<Void>() {
            @Override
            public void onNext(Void ignored) {
                // Stored and announced only after both lists are set.
                saveMagazines();
                fireChange(SessionEventType.MAGAZINES_CHANGED, null);
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                log.warn("fetching magazines failed: %s", e);
            }
        });
    }

    // ---- counters and settings ----------------------------------------------------------------

    /** Counts a flip (or an undone one) in the local profile metrics. */
    public void adjustLocalFlipCount(boolean increment) {
        adjustCount("local_flip_count", increment);
    }

    /** Counts a like (or an unlike) in the local profile metrics. */
    public void adjustLocalLikeCount(boolean increment) {
        adjustCount("local_like_count", increment);
    }

    private void adjustCount(String key, boolean increment) {
        SharedPreferences prefs = FlipboardManager.getInstance().getPreferences();
        // Clamped at zero: undoing at a count of 0 stores 0, not -1.
        int count = Math.max(0, prefs.getInt(key, 0) + (increment ? 1 : -1));
        // These preference keys don't go through key, so the counts are shared by all users of the
        // device.
        prefs.edit().putInt(key, count).apply();
        fireChange(SessionEventType.METRICS_CHANGED, null);
    }

    public void clearUnreadNotifications() {
        // Only local; the server isn't told.
        unreadNotificationCount = 0;
        fireChange(SessionEventType.UNREAD_NOTIFICATIONS_UPDATED, null);
    }

    /** Fetches the count of the user's unread notifications from the server (unreadCount) and tells the observers. */
    public void fetchUnreadNotificationCount() {
        if (!hasUid()) {
            return;
        }
        FlipboardManager.getInstance().getFlapClient2().getClient().getUnreadCount(Section.defaultService)
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<UnreadNotificationsResponse>() {
                    @Override
                    public void onNext(UnreadNotificationsResponse response) {
                        // Replaced with the server's count.
                        unreadNotificationCount = response.unreadCount;
                        fireChange(SessionEventType.UNREAD_NOTIFICATIONS_UPDATED, null);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        log.warn("unreadCount failed: %s", e);
                    }
                });
    }

    /** Keeps the user's answer to the rate-me prompt. */
    public void setRateState(String reply) {
        rateMeReply = reply;
        // Stored per user through key, and read back by load.
        FlipboardManager.getInstance().getPreferences().edit().putString(key("rate_me"), reply).apply();
    }

    /** The email addresses used for bug reports this session, most recent first; null before the first report. */
    public List<String> getBugReportEmails() {
        return bugReportEmails;
    }

    public void setBugReportEmails(List<String> emails) {
        bugReportEmails = emails;
    }

    /** The user's notification switches by notification type; null when the user never set any. */
    public Map<String, Boolean> getNotificationSettings() {
        if (notificationSettings == null) {
            // Read from storage until a non-null value is found; a null answer is read again on
            // the next call.
            notificationSettings = UserDataStoreKt.getUserPersister().get(key("notification_settings"),
                    new TypeToken<HashMap<String, Boolean>>() {
                    }.getType());
        }
        return notificationSettings;
    }

    public void setNotificationSettings(Map<String, Boolean> settings) {
        notificationSettings = settings;
        // A HashMap copy is stored, but the field keeps the caller's map, so later changes to that
        // map show in getNotificationSettings without being stored.
        UserDataStoreKt.getUserPersister().put(key("notification_settings"), new HashMap<>(settings));
    }

    // ---- loading, saving and events --------------------------------------------------------------

    /** Loads the user's stored TOC, accounts, magazines and user state, tells the observers, then fetches them from the server. */
    public void initialize() {
        // All of this runs on one I/O thread: load, then the TOC fix, ready and SECTIONS_CHANGED,
        // so observers hear only after the stored data is in place.
        Observable.just(this).subscribeOn(Schedulers.io()).subscribe(new Action1<UserSessionManager>() {
            @Override
            public void call(UserSessionManager user) {
                load();
                // Makes sure the cover stories are first; with an empty stored TOC this adds them.
                putCoverStoriesFirst();
                ready = true;
                fireChange(SessionEventType.SECTIONS_CHANGED, null);
                // Server fetches are made only for signed-in users, and they run independently of
                // each other.
                if (hasUid()) {
                    refreshUserInfo(null);
                    fetchUserState(null);
                    fetchMagazines();
                }
            }
        });
    }

    private void load() {
        // Sections are restored only into an empty TOC, numbered 1, 2, 3 in stored order; a TOC
        // filled before loading stays as it is.
        List<TocSection> toc = UserDataStoreKt.getUserPersister().get(key("sections"), new TypeToken<ArrayList<TocSection>>() {
        }.getType());
        if (toc != null && sections.isEmpty()) {
            int id = 1;
            for (TocSection tocSection : toc) {
                Section section = new Section(tocSection);
                section.id = id++;
                sections.add(section);
            }
        }
        List<UserService> services = UserDataStoreKt.getUserPersister().get(key("accounts"), new TypeToken<ArrayList<UserService>>() {
        }.getType());
        // Stored accounts only fill an empty map, so accounts already set by setServices win.
        if (services != null && accounts.isEmpty()) {
            synchronized (accounts) {
                addServices(services);
            }
        }
        List<Magazine> own = UserDataStoreKt.getUserPersister().get(key("magazines"), new TypeToken<ArrayList<Magazine>>() {
        }.getType());
        // The magazine lists and the state replace what is in memory whenever stored ones exist.
        if (own != null) {
            magazines = own;
        }
        List<Magazine> contributed = UserDataStoreKt.getUserPersister().get(key("contributor_magazines"), new TypeToken<ArrayList<Magazine>>() {
        }.getType());
        if (contributed != null) {
            contributorMagazines = contributed;
        }
        UserState state = UserDataStoreKt.getUserPersister().get(key("state"), UserState.class);
        if (state != null) {
            userState = state;
        }
        // Null when the prompt was never answered.
        rateMeReply = FlipboardManager.getInstance().getPreferences().getString(key("rate_me"), null);
    }

    /** Saves the TOC, the accounts and the magazines on the device. */
    public void save() {
        saveSections();
        saveAccounts();
        saveMagazines();
    }

    private void saveSections() {
        // Only the descriptors (TocSection) are stored, in TOC order.
        ArrayList<TocSection> toc = new ArrayList<>();
        for (Section section : sections) {
            toc.add(section.tocSection);
        }
        UserDataStoreKt.getUserPersister().put(key("sections"), toc);
    }

    /** Saves the TOC on the device and keeps it in the user state, which is uploaded (putState). */
    private void syncSections() {
        saveSections();
        // The state gets a new list rather than the live one.
        ArrayList<TocSection> toc = new ArrayList<>();
        for (Section section : sections) {
            toc.add(section.tocSection);
        }
        createUserState().state.data.tocSections = toc;
        // saveState uploads only for a signed-in user.
        saveState();
    }

    /** Follows the sections of the TOC kept in the user state, reusing the sections already known. */
    private void setSectionsFromState(List<TocSection> toc) {
        List<Section> followed = new ArrayList<>();
        for (TocSection tocSection : toc) {
            // Known sections, followed or pending, are reused so they keep their loaded items and
            // observers; unknown ids become new sections.
            Section section = findSection(tocSection.getRemoteid());
            followed.add(section != null ? section : new Section(tocSection));
        }
        // Same sections in the same order, so nothing changes, not even the ids.
        if (followed.equals(sections)) {
            return;
        }
        // Sections no longer in the TOC go to pending with id 0, so lookups still find them while
        // they are shown.
        for (Section section : sections) {
            if (!followed.contains(section)) {
                section.id = 0;
                pendingSections.add(section);
            }
        }
        // Sections that are now followed leave pending.
        pendingSections.removeAll(followed);
        sections.clear();
        sections.addAll(followed);
        // Ids are renumbered 1 to n in the new order.
        int id = 1;
        for (Section section : sections) {
            section.id = id++;
        }
        putCoverStoriesFirst();
        // Only stored on the device, not uploaded, since this TOC came from the server.
        saveSections();
        fireChange(SessionEventType.SECTIONS_CHANGED, null);
    }

    private void saveAccounts() {
        // Stores the UserService each account was built from, in map order; load rebuilds the
        // accounts from these.
        ArrayList<UserService> services = new ArrayList<>();
        synchronized (accounts) {
            for (Account account : accounts.values()) {
                services.add(account.userInfo);
            }
        }
        UserDataStoreKt.getUserPersister().put(key("accounts"), services);
    }

    private void saveMagazines() {
        // Copies are stored, so the stored lists don't share the in-memory ones.
        UserDataStoreKt.getUserPersister().put(key("magazines"), new ArrayList<>(magazines));
        UserDataStoreKt.getUserPersister().put(key("contributor_magazines"), new ArrayList<>(contributorMagazines));
    }

    /** Drops everything stored for this user (on sign-out). */
    public void reset() {
        // Every key goes through key, so only this user's stored data is removed.
        for (String name : new String[]{"sections", "accounts", "magazines", "contributor_magazines", "state", "notification_settings"}) {
            UserDataStoreKt.getUserPersister().remove(key(name));
        }
        sections.clear();
        pendingSections.clear();
        synchronized (accounts) {
            accounts.clear();
        }
        magazines = new ArrayList<>();
        contributorMagazines = new ArrayList<>();
        userState = null;
        hiddenItemUrls.clear();
        // One SECTIONS_CHANGED stands for everything cleared; accounts and magazines get no event
        // of their own.
        fireChange(SessionEventType.SECTIONS_CHANGED, null);
    }

    private String key(String name) {
        // Example: userId "42" and name "state" give "user-42-state"; the anonymous user's keys
        // all start with "user-0-".
        return "user-" + userId + "-" + name;
    }

    /** Tells the observers and the event bus of a change; section is the section concerned, if any. */
    void fireChange(SessionEventType type, Section section) {
        // Observers get the section as the value, and the bus message carries it with no account.
        notify(type, section);
        eventBus.send(new SessionChange(type, this, section));
    }

    @Override
    public String toString() {
        return "UserSessionManager[uid=" + userId + "]";
    }

    // ---- nested types -------------------------------------------------------------------------

    /** What changed in a session. */
    public enum SessionEventType {
        SECTION_ADDED,
        SECTION_REMOVED,
        SECTIONS_CHANGED,
        FOLLOWING_CHANGED,
        SYNC_FAILED,
        ACCOUNT_ADDED,
        ACCOUNT_REMOVED,
        MAGAZINES_CHANGED,
        BOARDS_CHANGED,
        BOARD_REMOVED,
        COMMUNITY_GROUP_UPDATED,
        RECOMMENDATIONS_CHANGED,
        METRICS_CHANGED,
        MUTED_AUTHORS_CHANGED,
        UNREAD_NOTIFICATIONS_UPDATED
    }

    /** A change sent on {@link #eventBus}: its type, the session, and the section or account concerned. */
    public static class SessionChange extends MessageBus.Message<SessionEventType> {
        /**
         * The same type is also handed to the message's super constructor.
         */
        public final SessionEventType type;
        public final UserSessionManager user;
        public final Section section;
        public final Account account;

        public SessionChange(SessionEventType type, UserSessionManager user, Section section) {
            this(type, user, section, null);
        }

        public SessionChange(SessionEventType type, UserSessionManager user, Section section, Account account) {
            super(type);
            this.type = type;
            this.user = user;
            this.section = section;
            this.account = account;
        }
    }

    /** Why the user hid an item. */
    public enum HideReason {
        MUTED_ITEM,
        FLAGGED_ITEM,
        DISINTEREST,
        OFF_TOPIC
    }

    /** Something the user did to an item, sent on {@link #itemEvents}. */
    public abstract static class UserEvent extends MessageBus.Message<HideReason> {
        public final FeedItem item;

        protected UserEvent(HideReason reason, FeedItem item) {
            super(reason);
            this.item = item;
        }
    }

    /** The item should no longer be shown. */
    public static class ItemHiddenEvent extends UserEvent {
        public ItemHiddenEvent(HideReason reason, FeedItem item) {
            super(reason, item);
        }
    }

    /** The item was hidden for the given reason (muted, flagged, not interesting, off topic). */
    public static class ReasonedItemEvent extends ItemHiddenEvent {
        public final HideReason reason;

        public ReasonedItemEvent(HideReason reason, FeedItem item) {
            super(reason, item);
            this.reason = reason;
        }
    }
}
