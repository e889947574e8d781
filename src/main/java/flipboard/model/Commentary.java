/*
 * Data model of one commentary entry, filled through public fields. The type string drives the is*
 * checks, and sectionLinks are searched for the author or magazine link. The user's vote is kept
 * private behind a getter that never returns null. The transient flags hold display state only.
 */
package flipboard.model;

import java.util.List;

import flipboard.base.BaseModel;

/**
 * One entry of an item's commentary: a comment, like or share, with the replies that refer to it.
 */
public class Commentary extends BaseModel {

    /**
     * The viewer's vote on a comment; the name is what the server takes.
     */
    public enum CommentVote {
        UP, DOWN, NONE
    }

    public String id;
    public String parentCommentId;
    public String type;
    public String service;
    public String userid;
    public String authorUsername;
    public String authorDisplayName;
    public Image authorImage;
    /**
     * For a contributor: the short description of the author.
     */
    public String authorDescription;
    public String text;
    /**
     * Seconds since the epoch.
     */
    public long dateCreated;
    public boolean canDelete;
    public List<FeedSectionLink> sectionLinks;
    public List<Commentary> referredByItems;
    private CommentVote userVoteState;

    /**
     * Collapsed behind a "hidden comments" row.
     */
    public transient boolean hidden;
    /**
     * Shown as a response to the item rather than a votable comment.
     */
    public transient boolean isResponse;

    public boolean isComment() {
        return "comment".equals(type);
    }

    public boolean isShare() {
        return "share".equals(type);
    }

    /** A like, shown as a face in the item's facepile. */
    public boolean isFacepile() {
        return "like".equals(type);
    }

    public FeedSectionLink findAuthorSectionLink() {
        return findSectionLink(FeedSectionLink.TYPE_AUTHOR);
    }

    /**
     * The magazine a share went into.
     */
    public FeedSectionLink findMagazineSectionLink() {
        return findSectionLink("magazine");
    }

    /**
     * Returns the first link whose isType matches, or null when none matches or the list is
     * missing; later links of the same type are ignored.
     */
    private FeedSectionLink findSectionLink(String linkType) {
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
                if (link.isType(linkType)) {
                    return link;
                }
            }
        }
        return null;
    }

    public CommentVote getCommentVoteState() {
        // An unset vote reads as NONE, so callers never see null.
        return userVoteState == null ? CommentVote.NONE : userVoteState;
    }

    /**
     * Passing null is allowed, and it reads back as NONE.
     */
    public void setUserVoteState(CommentVote vote) {
        userVoteState = vote;
    }
}
