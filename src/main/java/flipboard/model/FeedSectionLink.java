/*
 * Describes where a feed item links to; isType and isAuthor compare the kind string in type
 * against a given value.
 */
package flipboard.model;

import com.google.gson.annotations.SerializedName;

import flipboard.base.BaseModel;

/**
 * A link from an item to a section (its author, magazine, topic...); type names which kind.
 */
public class FeedSectionLink extends BaseModel {

    public static final String TYPE_AUTHOR = "author";

    public String type;
    public String linkType;
    public String remoteid;
    public String feedType;
    public String service;
    public String title;
    public String description;
    public String subhead;
    public String shortSummary;
    public String referringText;
    public String username;
    public String userID;
    public String sourceURL;
    public String imageURL;
    public Image image;
    public String verifiedType;
    public boolean isFollowingAuthor;
    /**
     * Defaults to true when nothing sets it.
     */
    public boolean canAddToFlipboard = true;
    /**
     * Mapped to the JSON key "private", a reserved word in Java.
     */
    @SerializedName("private")
    public boolean _private;
    public int linkColor;

    public boolean isType(String type) {
        // The argument must not be null; a null type field just yields false, e.g. isAuthor() on a
        // link with no type.
        return type.equals(this.type);
    }

    public boolean isAuthor() {
        return isType(TYPE_AUTHOR);
    }
}
