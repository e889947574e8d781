/*
 * Turns account, section and feed item data into Commentary, FeedSectionLink and Magazine objects,
 * so the client can show them at once without waiting for the server. Each method is static and
 * stateless: it copies fields into a freshly created object and returns it, leaving the input
 * untouched. The account method also stamps the entry with the current time, and the magazine
 * method rebuilds a nested Author from each item's flat author fields.
 */
package flipboard.model.utils;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.Author;
import flipboard.model.Commentary;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.Magazine;
import flipboard.service.Account;
import flipboard.service.Section;

/**
 * Builds one model from another where the client needs an object the server would otherwise
 * send.
 */
public final class ConversionHelper {

    /**
     * Holds static helpers only, so no instance is ever created.
     */
    private ConversionHelper() {
    }

    /**
     * The signed-in account's own commentary entry of the given type (e.g. "like"), dated now.
     */
    public static Commentary accountToCommentary(String type, String text, Account account) {
        Commentary commentary = new Commentary();
        commentary.type = type;
        commentary.text = text;
        // The account's userInfo must be non-null here, since these getters read it without a
        // check.
        commentary.service = account.getService();
        commentary.userid = account.getAccountId();
        commentary.authorDisplayName = account.getName();
        // Only the icon URL is set on the image; the other five image fields stay null.
        commentary.authorImage = new Image(account.getIcon(), null, null, null, null, null);
        // Commentary dates are in whole seconds, so the milliseconds are divided by 1000 and the
        // remainder dropped; for example 5,250 ms becomes 5.
        commentary.dateCreated = System.currentTimeMillis() / 1000;
        return commentary;
    }

    /**
     * A link of the given type to the section.
     */
    public static FeedSectionLink sectionToFeedSectionLink(Section section, String type) {
        FeedSectionLink link = new FeedSectionLink();
        link.type = type;
        // Every field is copied from the section's tocSection, which must be non-null.
        link.remoteid = section.tocSection.getRemoteid();
        link.feedType = section.tocSection.feedType;
        link.service = section.tocSection.getService();
        link.title = section.tocSection.title;
        link.imageURL = section.tocSection.getImageUrl();
        link.userID = section.tocSection.getUserid();
        link._private = section.tocSection.get_private();
        return link;
    }

    /**
     * Magazines from the magazine items of a sidebar group.
     */
    public static List<Magazine> feedItemListToMagazineList(List<FeedItem> items) {
        // The list is sized to the input because each item yields exactly one magazine; an empty
        // input gives an empty list, and a null one throws.
        List<Magazine> magazines = new ArrayList<>(items.size());
        for (FeedItem item : items) {
            Magazine magazine = new Magazine();
            magazine.remoteid = item.getRemoteid();
            magazine.magazineTarget = item.getMagazineTarget();
            magazine.feedType = item.getFeedType();
            magazine.service = item.getService();
            magazine.title = item.getTitle();
            magazine.description = item.getDescription();
            magazine.image = item.getImage();
            magazine.imageURL = item.getImageURL();
            // A fresh Author is built for each magazine, so no two magazines share an author
            // object.
            Author author = new Author();
            author.userid = item.getUserid();
            author.authorUsername = item.getAuthorUsername();
            author.authorDisplayName = item.getAuthorDisplayName();
            author.authorImage = item.getAuthorImage();
            magazine.author = author;
            magazines.add(magazine);
        }
        return magazines;
    }
}
