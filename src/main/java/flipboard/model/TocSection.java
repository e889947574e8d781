/*
 * Holds a followed section's data; remoteid is fixed at construction, some fields sit behind
 * getters and setters while the rest are public, and sectionTitleBus carries instances whose title
 * changed.
 */
package flipboard.model;

import java.util.List;

import com.google.gson.annotations.SerializedName;

import flipboard.base.BaseModel;

/**
 * A section as listed in the user's table of contents; a Section is built around one.
 */
public class TocSection extends BaseModel {

    private String remoteid;
    private String service;
    private String imageUrl;
    private String userid;
    /**
     * Mapped to the JSON key "private", a reserved word in Java.
     */
    @SerializedName("private")
    private boolean _private;
    private String prominenceOverrideType;
    private boolean librarySection;

    /**
     * title and sectionTitle are separate fields; neither falls back to the other here.
     */
    public String title;
    public String sectionTitle;
    public String description;
    public String feedType;
    public Image image;
    public String boardId;
    /**
     * For a board: the topic it grew from, its chosen subtopics and the version of that choice.
     */
    public TopicInfo rootTopic;
    /**
     * Subtopics listed for this section; null when none were given.
     */
    public List<TopicInfo> subsections;
    public int version;
    public boolean isFollowingAuthor;
    public boolean blockingAuthor;

    public TocSection(String remoteid) {
        // remoteid has no setter, so code outside the class can't change it after this.
        this.remoteid = remoteid;
    }

    public String getRemoteid() {
        return remoteid;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    /**
     * Named after the field, since the reserved word rules out a plain private accessor.
     */
    public boolean get_private() {
        return _private;
    }

    public void set_private(boolean isPrivate) {
        this._private = isPrivate;
    }

    public String getProminenceOverrideType() {
        return prominenceOverrideType;
    }

    public void setProminenceOverrideType(String prominenceOverrideType) {
        this.prominenceOverrideType = prominenceOverrideType;
    }

    public void setLibrarySection(boolean librarySection) {
        this.librarySection = librarySection;
    }

    public boolean isBlockingAuthor() {
        return blockingAuthor;
    }
}
