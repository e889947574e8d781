/*
 * Holds an item's three commentary counts and compares two sets of them by value, with null
 * handled explicitly.
 */
package flipboard.model.flapresponse;

import flipboard.base.BaseModel;

/**
 * Counts of an item's commentary across every place it was shared.
 */
public class CommentaryStats extends BaseModel {

    public int commentCount;
    public int likeCount;
    public int shareCount;

    /**
     * True when both are null or both hold the same counts.
     */
    public static boolean areEqual(CommentaryStats a, CommentaryStats b) {
        // Two nulls compare equal through reference equality, while exactly one null is never
        // equal to a non-null set of counts.
        if (a == null || b == null) {
            return a == b;
        }
        return a.commentCount == b.commentCount && a.likeCount == b.likeCount && a.shareCount == b.shareCount;
    }
}
