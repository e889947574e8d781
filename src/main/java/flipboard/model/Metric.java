/*
 * Holds one counted value for a header, identified by type; the TYPE_ constants are the type
 * strings the code knows.
 */
package flipboard.model;

import flipboard.base.BaseModel;

/**
 * A count shown on a profile or section header: its type, the raw number and the server's
 * formatted value.
 */
public class Metric extends BaseModel {

    public static final String TYPE_ARTICLES = "articles";
    public static final String TYPE_FAVORITE = "favorite";
    public static final String TYPE_MAGAZINE_COUNT = "magazineCount";
    public static final String TYPE_GROUPS_COUNT = "groupsCount";
    public static final String TYPE_FOLLOWERS = "followers";
    public static final String TYPE_FOLLOWING = "following";
    public static final String TYPE_CONTRIBUTORS = "contributors";
    public static final String TYPE_READERS = "readers";

    private String type;
    private String value;
    private int raw;
    private String displayName;

    /**
     * Sets only type; value, raw and displayName have no setters here, so they read null or 0
     * unless filled some other way.
     */
    public Metric(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public int getRaw() {
        return raw;
    }

    public String getDisplayName() {
        return displayName;
    }
}
