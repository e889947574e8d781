/*
 * Turns feed items and per-service configuration into localized strings for cover story cards.
 * These cover a section title, a "featuring" line built from author names plus a count of other
 * items, a combined activity-count line, and like and share labels, error titles and login
 * prompts. The activity line is built in two steps. collectActivityCounts adds each count under a
 * key that packs a singular and a plural format separated by '/', and getActivityCountText then
 * picks the half that matches each summed count. The like and share helpers switch on the
 * service's action type string and fall back to the generic resource for null or unrecognized
 * types.
 */
package flipboard.gui;

import android.content.Context;

import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.StringFormatter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the display texts for feed items and social actions.
 */
public final class CoverStoryTextBuilder {
    /**
     * Used only by formatFeaturingText; the static helpers take a context parameter instead.
     */
    private Context context;

    public CoverStoryTextBuilder(Context context) {
        this.context = context;
    }

    /**
     * @param feedItem item to read the section links from
     * @return title of the first section link or null if there is none
     */
    public static String getSectionTitle(FeedItem feedItem) {
        String sectionTitle = null;
        // Only the first section link is consulted. The result is null when the item, the link
        // list, its first entry or that entry's title is missing.
        if (feedItem != null && feedItem.getSectionLinks() != null
                && feedItem.getSectionLinks().size() > 0
                && feedItem.getSectionLinks().get(0) != null) {
            if (feedItem.getSectionLinks().get(0).title != null) {
                // Each newline in the title is replaced with a space.
                sectionTitle = feedItem.getSectionLinks().get(0).title.replace('\n', ' ');
            }
        }
        return sectionTitle;
    }

    /**
     * itemNumber counts all featured items and authorNames the named ones, so their difference is
     * the number that goes into the "others" clause. Example: names [A, B] with itemNumber 5 give
     * otherNumber 3, and the n-others format is filled with "A, B" and 3. With more names than
     * items, otherNumber is negative, no branch matches and the result is empty.
     */
    public final String formatFeaturingText(List<String> authorNames, int itemNumber) {
        String featuredItems = "";
        int authorNumber = authorNames.size();
        int otherNumber = itemNumber - authorNumber;

        if (authorNumber == 0) {
            featuredItems = "";
        } else if (authorNumber == 1 && otherNumber == 0) {
            // a single author and no others
            String template = context.getString(
                    R.string.featuring_inline_by_x_singular_format);
            featuredItems = StringFormatter.format(template, authorNames.get(0));
        } else if (otherNumber == 0) {
            // Takes the last name out of the caller's list so it can fill the final "and x" slot,
            // leaving that list one shorter. Example: [A, B, C] becomes [A, B], joined as "A, B",
            // and C is the second argument.
            String lastName = authorNames.remove(authorNames.size() - 1);
            String template = context.getString(
                    R.string.featuring_inline_by_x_and_x_fortmat);
            featuredItems = StringFormatter.format(
                    template,
                    join(
                            authorNames,
                            context.getString(R.string.comma)
                                    + context.getString(R.string.white_space_single) // force a space
                    ),
                    lastName);
        } else if (otherNumber == 1) {
            // Exactly one other item uses the singular-person format, with the literal 1 as the
            // count.
            String template = context.getString(
                    R.string.featuring_inline_by_x_and_n_other_person_format);
            featuredItems = StringFormatter.format(
                    template,
                    join(
                            authorNames,
                            context.getString(R.string.comma)
                                    + context.getString(R.string.white_space_single) // force a space
                    ),
                    1); // no need in convert it to string
        } else if (otherNumber > 0) {
            String template = context.getString(
                    R.string.featuring_inline_by_x_and_n_others_format);
            featuredItems = StringFormatter.format(
                    template,
                    join(
                            authorNames,
                            context.getString(R.string.comma)
                                    + context.getString(R.string.white_space_single) // force a space
                    ),
                    otherNumber); // no need in convert it to string
        }
        return featuredItems;
    }

    /**
     * Places delim only between elements. [] gives "", [A] gives "A", and [A, B, C] with a
     * comma-space delim gives "A, B, C".
     */
    private static String join(List<String> strs, String delim) {
        String joined;
        if (strs.size() == 0) {
            joined = "";
        } else {
            StringBuilder builder = new StringBuilder(strs.get(0));
            for (int i = 1; i < strs.size(); i++) {
                builder.append(delim).append(strs.get(i));
            }
            joined = builder.toString();
        }
        return joined;
    }

    /**
     * Adds to any existing count under the same key. A null key or a count of zero or less is
     * ignored, which is how hidden likes and services without share or generic nouns drop out.
     */
    private static void addCount(HashMap<String, Integer> counts, String key, int count) {
        if (key == null || count <= 0) {
            return;
        }
        Integer currCount = counts.get(key);
        counts.put(key, (currCount != null) ? count + currCount : count);
    }

    /**
     * Adds the like, comment, share and generic counts of one commentary item, each under a
     * "singular/plural" key. Like and comment keys come from shared resources, so the same action
     * on different services merges into one entry.
     */
    private static void collectActivityCounts(Context context, HashMap<String, Integer> counts,
                                              String service, CommentaryResult.Item item) {
        ConfigService configService = FlipboardManager.getInstance().getConfigService(service);

        if (item.likeCount > 0) {
            String key = null;
            // Services that hide likes leave key null, and addCount then skips their likes.
            if (configService.hideLikesInSocialCard) {
                // likes hidden in UI
            } else if (configService.likeActionType != null) {
                // favorite and plusOne get their own phrases. Any other type, including star, uses
                // the liked phrases, as does a null type in the outer else.
                if (configService.likeActionType.equals("favorite")) {
                    key = StringFormatter.format(
                            "%s/%s",
                            context.getResources().getString(R.string.favorited_this_inline_n_person_format),
                            context.getResources().getString(R.string.favorited_this_inline_n_people_format)
                    );
                } else if (configService.likeActionType.equals("plusOne")) {
                    key = StringFormatter.format(
                            "%s/%s",
                            context.getResources().getString(R.string.plus_oned_this_inline_n_people_format),
                            context.getResources().getString(R.string.plus_oned_this_inline_n_people_format)
                    );
                } else {
                    key = StringFormatter.format(
                            "%s/%s",
                            context.getResources().getString(R.string.liked_this_inline_n_person_format),
                            context.getResources().getString(R.string.liked_this_inline_n_people_format)
                    );
                }
            } else {
                key = StringFormatter.format(
                        "%s/%s",
                        context.getResources().getString(R.string.liked_this_inline_n_person_format),
                        context.getResources().getString(R.string.liked_this_inline_n_people_format)
                );
            }
            addCount(counts, key, item.likeCount);
        }

        if (item.commentCount > 0) {
            String key = StringFormatter.format(
                    "%s/%s",
                    context.getResources().getString(R.string.comment_single_inline_format),
                    context.getResources().getString(R.string.comments_multiple_inline_format)
            );
            addCount(counts, key, item.commentCount);
        }

        if (item.shareCount > 0) {
            String key = null;
            String singularShareItemString = configService.singularShareItemString();
            String pluralShareItemString = configService.pluralShareItemString();
            if (singularShareItemString != null && pluralShareItemString != null) {
                // Each half is a %d placeholder followed by the service's noun. A singular noun S
                // and a plural P give "%d S/%d P".
                key = "%d " + singularShareItemString + "/%d " + pluralShareItemString;
            }
            addCount(counts, key, item.shareCount);
        }

        if (item.genericCount > 0) {
            String key = null;
            String singularGenericItemString = configService.singularGenericItemString();
            String pluralGenericItemString = configService.pluralGenericItemString();
            if (singularGenericItemString != null && pluralGenericItemString != null) {
                key = "%d " + singularGenericItemString + "/%d " + pluralGenericItemString;
            }
            addCount(counts, key, item.genericCount);
        }
    }

    /*
     * @return empty string if there are no activity counts, otherwise the activity counts text
    */
    public static String getActivityCountText(Context context, FeedItem item) {
        // LinkedHashMap keeps keys in the order they were first added, so the main item's actions
        // are listed before those found only on cross-posts.
        final HashMap<String, Integer> counts = new LinkedHashMap<>();
        collectActivityCounts(context, counts, item.getService(), item.getCommentary());
        if (item.getCrossPosts() != null) {
            for (FeedItem crosspost : item.getCrossPosts()) {
                // Cross-posts add into the same map. Example: 2 likes on the item and 3 on a
                // cross-post with the same key show as one plural entry of 5.
                collectActivityCounts(context, counts, crosspost.getService(), crosspost.getCommentary());
            }
        }

        if (counts.isEmpty()) {
            return "";
        } else {
            final StringBuilder text = new StringBuilder();
            for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                if (text.length() > 0) {
                    text.append(context.getString(R.string.list_tags_separator));
                }
                String key = entry.getKey();
                Integer value = entry.getValue();
                // Splits at the first '/'. A summed count of 1 uses the left, singular template;
                // any other count uses the right, plural one. Either is formatted with the count.
                int pos = key.indexOf('/');
                if (pos >= 0) {
                    text.append(StringFormatter.format(
                            (value == 1) ? key.substring(0, pos) : key.substring(pos + 1), value
                    ));
                } else {
                    // A key without '/' is logged and contributes no count text.
                    FlipboardManager.getInstance().log.warn("invalid activity counts key format: %s", key);
                }
            }
            return text.toString();
        }
    }


    /**
     * Get title of like action for a service.
     */
    public static String getLikeActionLabel(Context context, ConfigService service) {
        // favorite, star and plusOne have their own labels. A null or any other type falls through
        // to the generic like label.
        if (service.likeActionType != null) {
            switch (service.likeActionType) {
                case "favorite":
                    return context.getString(R.string.social_action_favorite);
                case "star":
                    return context.getString(R.string.social_action_star);
                case "plusOne":
                    return context.getString(R.string.social_action_plusone);
                default:
                    break;
            }
        }
        return context.getString(R.string.social_action_like); // must fall back to something
    }


    /**
     * Returns the title of the error dialog when you try to like a post.
     */
    public static String getLikeErrorTitle(Context context, ConfigService service, boolean performingLike) {
        if (service.likeActionType != null) {
            switch (service.likeActionType) {
                case "favorite":
                    // performingLike picks the error title for the action or for its undo, for
                    // example favorite versus unfavorite.
                    return context.getString(
                            performingLike ? R.string.favorite_error_title : R.string.unfavorite_error_title);
                case "star":
                    return context.getString(
                            performingLike ? R.string.star_error_title : R.string.unstar_error_title);
                case "plusOne":
                    return context.getString(
                            performingLike ? R.string.plusone_error_title : R.string.unplusone_error_title);
                default:
                    break;
            }
        }
        return context.getString(
                performingLike ? R.string.like_error_title : R.string.unlike_error_title);
    }

    public static String getShareErrorTitle(Context context, ConfigService service) {
        // retweet, reblog and repost map to their own titles. A null or any other share type gets
        // the generic share title.
        if (service.shareActionType != null) {
            switch (service.shareActionType) {
                case "retweet":
                    return context.getString(R.string.retweet_error_title);
                case "reblog":
                    return context.getString(R.string.reblog_error_title);
                case "repost":
                    return context.getString(R.string.repost_error_title);
                default:
                    break;
            }
        }
        return context.getString(R.string.share_error_title); // must fall back on something
    }


    public static String getShareAlertMessage(Context context, ConfigService service) {
        // Fills the share login prompt with the service's display name.
        return StringFormatter.format(
                context.getString(R.string.login_alert_share_item_msg_format),
                service.getName()
        );
    }

    public static String getLikeAlertMessage(Context context, ConfigService service) {
        String msg = null;
        if (service.likeActionType != null) {
            switch (service.likeActionType) {
                case "favorite":
                    msg = context.getString(R.string.login_alert_favorite_item_msg_format);
                    break;
                case "star":
                    msg = context.getString(R.string.login_alert_star_item_msg_format);
                    break;
                case "plusOne":
                    msg = context.getString(R.string.login_alert_plusone_item_msg_format);
                    break;
                default:
                    break;
            }
        }
        // msg stays null for a null or unrecognized like type, so the generic like prompt is used.
        // Whichever format is chosen gets the service name.
        if (msg == null) {
            msg = context.getString(R.string.login_alert_like_item_msg_format);
        }
        return StringFormatter.format(msg, service.getName());
    }
}
