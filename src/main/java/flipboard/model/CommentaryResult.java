/*
 * Models a social-activity response as a list of per-item entries, each with commentary, counts
 * and paging keys for comments, likes and shares. make builds an entry whose commentary list is
 * non-null, which anyActivity, removeComment and withActivity dereference. withActivity merges
 * commentary into a newer entry, hasChanged compares counts and stats, and removeComment edits the
 * commentary tree in place while keeping commentCount in step. Profile metrics are read from the
 * first entry only.
 */
package flipboard.model;

import flipboard.base.BaseModel;
import flipboard.model.flapresponse.CommentaryStats;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("UnusedDeclaration")
public class CommentaryResult extends FlapObjectResult {

    public static final String TYPE_COMMENT = "comments";
    public static final String TYPE_LIKE = "likes";
    public static final String TYPE_SHARE = "shares";

    /**
     * Source-only marker for the three type strings. It checks nothing at runtime, so
     * getCountForType rejects other values itself.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SocialMetricType {}

    public static class Item extends BaseModel {
        public String id;

        public long ttl;

        public FeedItem item;

        public List<Commentary> commentary;

        public String commentsPageKey;

        public int commentCount;

        public String likesPageKey;

        public int likeCount;

        public String sharesPageKey;

        public int shareCount;

        public int genericCount;

        public int authorFollowerCount;

        public int subscribersCount;

        public CommentaryStats global;

        public List<Metric> profileMetrics;

        public List<String> metrics;

        public static Item make() {
            Item i = new Item();
            i.commentary = new ArrayList<Commentary>();
            return i;
        }

        /**
         * Adds this entry's commentary to the given activity's list, skipping ids it already holds
         * and duplicate ids within this list. The argument is mutated and returned; counts and
         * other fields come from it unchanged.
         */
        public Item withActivity(Item activity) {
            Set<String> oids = new HashSet<String>(activity.commentary.size());
            for (Commentary c : activity.commentary) {
                oids.add(c.id);
            }
            for (Commentary c : commentary) {
                if (oids.add(c.id)) {
                    activity.commentary.add(c);
                }
            }
            return activity;
        }

        /**
         * Looks for the comment at the top level first, then searches the replies of each
         * top-level comment. commentCount drops once for each removal.
         */
        public void removeComment(Commentary change) {
            if(commentary.remove(change)) {
                commentCount--;
            } else {
                for (Commentary comment : commentary)
                    recursiveRemoveComment(change, comment);
            }
        }

        /**
         * Walks referredByItems depth-first and stops descending in a branch once it removes the
         * comment there. Other top-level branches are still searched by the caller's loop.
         */
        private void recursiveRemoveComment(Commentary comment, Commentary commentary){
            if(commentary.referredByItems != null) {
                if (commentary.referredByItems.remove(comment)) {
                    commentCount--;
                } else {
                    for (Commentary c : commentary.referredByItems)
                        recursiveRemoveComment(comment, c);
                }
            }
        }

        /**
         * Any positive sum of counts, or any loaded commentary, counts as activity.
         */
        public boolean anyActivity() {
            return commentCount + likeCount + shareCount + genericCount > 0 || commentary.size() > 0;
        }

        /**
         * metrics lists are compared by reference, not by content; global stats are compared
         * through CommentaryStats.areEqual.
         */
        public boolean hasChanged(Item other) {
            boolean changed = commentCount != other.commentCount
                    || likeCount != other.likeCount
                    || shareCount != other.shareCount
                    || genericCount != other.genericCount
                    || metrics != other.metrics;
            return changed || !CommentaryStats.areEqual(global, other.global);
        }

        /**
         * genericCount has no type string here. A null type throws NullPointerException from the
         * string switch.
         */
        public int getCountForType(@SocialMetricType String type) {
            switch (type) {
                case TYPE_LIKE:
                    return likeCount;
                case TYPE_COMMENT:
                    return commentCount;
                case TYPE_SHARE:
                    return shareCount;
                default:
                    throw new IllegalArgumentException("Invalid type - " + type);
            }
        }
    }

    public List<Item> items;

    public List<Metric> getProfileMetrics() {
        // Returns null for a missing or empty list; later entries are ignored.
        return (items == null || items.isEmpty()) ? null : items.get(0).profileMetrics;
    }
}
