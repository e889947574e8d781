/*
 * Starts section searches through FlapApi and keeps the last query and count on the instance.
 * SearchableItem turns a section, a magazine or an account into a search result, with a lowercase
 * searchText taken from its title.
 */
package flipboard.service;

import flipboard.model.Magazine;
import flipboard.model.SearchResultItem;
import flipboard.model.TocSection;
import flipboard.model.UserService;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashSet;
import java.util.List;

public final class SearchManager {
    public String query;
    public int count;
    public List<SearchableItem> results;

    /**
     * Results reach the callback; this method sets query and count but never fills results. count
     * is sent as the search type, seeMoreUrl is sent only when non-null, and the current time in
     * milliseconds becomes the request id.
     */
    public final void search(final String query, final int count, final FlapApi.SearchCallback callback, String seeMoreUrl) {
        this.query = query;
        this.count = count;
        final FlapApi flapApi = FlipboardManager.getInstance().flapApi;
        final UserSessionManager user = FlipboardManager.getInstance().getUser();
        FlapApi.SectionSearchRequest request = flapApi.new SectionSearchRequest(user);
        request.query = query;
        request.searchType = count;
        request.callback = callback;
        if (seeMoreUrl != null) {
            request.seeMore = seeMoreUrl;
        }
        request.requestId = System.currentTimeMillis();
        request.submit();
    }

    public static boolean isNotBlank(String notBlankString) {
        // Whitespace-only text such as "  " counts as blank.
        return notBlankString != null && notBlankString.trim().length() > 0;
    }

    public interface SearchResultsListener {
        void onResults(List<SearchResultItem> items, HashSet<String> tocSectionIds);
    }

    public static final class SearchableItem extends SearchResultItem {
        public String searchText;

        public SearchableItem(Section section) {
            remoteid = section.tocSection.getRemoteid();
            title = section.getDisplayTitle();
            imageURL = section.tocSection.getImageUrl();
            TocSection tocSection = section.tocSection;
            // Checked in order, so a section that passes several checks takes the first type that
            // matches, and source is the fallback.
            if (section.isTopicFeed()) {
                feedType = FEED_TYPE_TOPIC;
            } else if (section.isMagazineFeed()) {
                feedType = FEED_TYPE_MAGAZINE;
            } else if (section.isProfileFeed()) {
                feedType = FEED_TYPE_PROFILE;
            } else {
                feedType = FEED_TYPE_SOURCE;
            }
            // Only a section whose service equals its remote id, and whose service the user has an
            // account for, gets the account name as its description.
            if (Intrinsics.areEqual(section.tocSection.getService(), section.tocSection.getRemoteid()) &&
                    FlipboardManager.getInstance().getUser().hasAccountForService(section.tocSection.getService())) {
                Account account = FlipboardManager.getInstance().getUser().getAccountForService(section.getContentServiceName());
                if (account != null) {
                    description = account.getName();
                }
            }
            imageURL = tocSection.getImageUrl();
            service = tocSection.getService();
            StringBuilder builder = new StringBuilder();
            if (title != null) {
                builder.append(title);
            }
            // A null title gives an empty searchText.
            searchText = builder.toString().toLowerCase();
        }

        public SearchableItem(Magazine magazine) {
            remoteid = magazine.remoteid;
            title = magazine.title;
            imageURL = magazine.imageURL;
            description = magazine.description;
            feedType = FEED_TYPE_MAGAZINE;
            StringBuilder builder = new StringBuilder();
            if (title != null) {
                builder.append(title);
            }
            searchText = builder.toString().toLowerCase();
        }

        public SearchableItem(Account account) {
            UserService userService = account.userInfo;
            // A flipboard account uses its profile section's remote id, and any other service uses
            // the user service's remote id.
            if ("flipboard".equals(account.getService())) {
                remoteid = userService.getProfileSection().remoteid;
            } else {
                remoteid = userService.getRemoteid();
            }
            title = account.getName();
            description = account.userInfo.getScreenname();
            imageURL = userService.getProfileImageUrl();
            feedType = FEED_TYPE_PROFILE;
            StringBuilder builder = new StringBuilder();
            if (title != null) {
                builder.append(title);
            }
            service = userService.getName();
            searchText = builder.toString().toLowerCase();
        }
    }
}
