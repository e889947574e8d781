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

    /**
     * The remote id without its leading "auth/".
     */
    public String getAuthStrippedRemoteId() {
        return remoteid != null && remoteid.startsWith("auth/") ? remoteid.substring("auth/".length()) : remoteid;
    }

    public boolean isMagazineVisible() {
        return magazineVisibility != MagazineVisibility.privateMagazine;
    }
}
