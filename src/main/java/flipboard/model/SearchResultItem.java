/*
 * Flat data for every search row, real result or list scaffolding alike; the class carries the
 * union of fields, and which of them matter depends on feedType.
 */
package flipboard.model;

import java.util.List;

import flipboard.base.BaseModel;

/**
 * One search result, or one of the rows the search lists build around results (headers, "more",
 * loading...); feedType tells which.
 */
public class SearchResultItem extends BaseModel {

    public static final String FEED_TYPE_TOPIC = "topic";
    public static final String FEED_TYPE_MAGAZINE = "magazine";
    public static final String FEED_TYPE_PROFILE = "profile";
    public static final String FEED_TYPE_SOURCE = "source";
    public static final String FEED_TYPE_TOP_RESULT = "topresult";
    public static final String FEED_TYPE_MORE = "more";
    public static final String FEED_TYPE_HEADER_TOP = "header_top";
    public static final String FEED_TYPE_HEADER_SUB = "header_sub";
    public static final String FEED_TYPE_3RD_PARTY_RESULT = "3rd_party_result";
    public static final String FEED_TYPE_COLLAPSED = "collapsed";
    public static final String FEED_TYPE_LOADING = "loading";
    public static final String FEED_TYPE_AUTO_SUGGEST = "auto_suggest";
    public static final String FEED_TYPE_NO_RESULTS = "no_results";

    public String feedType;
    /**
     * Declared Object, so its runtime type must be checked before use, e.g. before treating it as
     * a String.
     */
    public Object remoteid;
    /** The user a profile result stands for (mention suggestions). */
    public String userid;
    public String service;
    public String title;
    public String titleSuffix;
    public String description;
    public String imageURL;
    public boolean isFavicon;
    public String verifiedType;
    public String magazineAuthor;
    public String metricsDisplay;
    public String topic;
    public String customizationType;
    /**
     * Nested items of this same class, so one result can carry a list of topics.
     */
    public List<SearchResultItem> topicList;

    public String category;
    public String categoryTitle;
    public String categoryList;
    public float categoryWeight;
    public float categoryListWeight;
    /**
     * Kept as a string; any parsing into a colour happens outside this class.
     */
    public String bannerColor;
}
