/*
 * Holds a magazine's server data; it can be built empty or from a FeedSectionLink, and equals and
 * hashCode both key on remoteid alone, so the same magazine from different replies matches in sets
 * and maps.
 */
package flipboard.model;

import flipboard.base.BaseModel;
import flipboard.service.MagazineVisibility;

/**
 * A magazine as the server describes it; magazineTarget is the id used to flip into it.
 */
public class Magazine extends BaseModel {

    public String remoteid;
    public String magazineTarget;
    public String feedType;
    public String service;
    public String title;
    public String description;
    public String imageURL;
    public Image image;
    public Author author;
    public Object link;
    public MagazineVisibility magazineVisibility;
    public String magazineCategory;
    public boolean magazineIsDefault;
    public boolean magazineContributorsCanInviteOthers;
    /**
     * Set on the local placeholder that stands for a magazine not yet created on the server.
     */
    public transient boolean isDummyMagazine;

    public Magazine() {
    }

    /**
     * The magazine a section link points to.
     */
    public Magazine(FeedSectionLink link) {
        // Fields the link lacks, such as magazineTarget, author and magazineVisibility, stay null.
        remoteid = link.remoteid;
        feedType = link.feedType;
        service = link.service;
        title = link.title;
        description = link.description;
        imageURL = link.imageURL;
        image = link.image;
    }

    /**
     * The remote id without its leading "auth/".
     */
    public String getAuthStrippedRemoteId() {
        // E.g. "auth/xyz" gives "xyz"; an id without the prefix, or null, comes back as is.
        return remoteid != null && remoteid.startsWith("auth/") ? remoteid.substring("auth/".length()) : remoteid;
    }

    public boolean isMagazineVisible() {
        // A null visibility counts as visible; only privateMagazine hides.
        return magazineVisibility != MagazineVisibility.privateMagazine;
    }

    /**
     * Magazines are the same magazine when their remote ids are equal.
     */
    @Override
    public boolean equals(Object o) {
        // With a null remoteid a magazine equals only itself.
        return o == this || o instanceof Magazine && remoteid != null && remoteid.equals(((Magazine) o).remoteid);
    }

    @Override
    public int hashCode() {
        // Null ids hash to 0, in step with equals.
        return remoteid == null ? 0 : remoteid.hashCode();
    }
}
