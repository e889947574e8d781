/*
 * Extends the drawer item base with section data, overriding getters so that service,
 * verification, unread count, title suffix and icon come from its own fields.
 */
package flipboard.model;

import com.google.gson.annotations.SerializedName;

public abstract class ContentDrawerListItemSection extends ContentDrawerListItemBase {

    public String imageURL;
    public String service;
    public int unreadCount;
    public boolean verified;
    /**
     * Maps the JSON key "private", which cannot be a Java field name.
     */
    @SerializedName("private")
    public boolean _private;
    public boolean enumerated;

    public Object remoteid;
    public String sectionTitle;
    public String titleSuffix;

    @Override
    public String getTitleSuffix() {
        return titleSuffix == null ? super.getTitleSuffix() : titleSuffix;
    }

    @Override
    public String getService() {
        return service;
    }

    @Override
    public boolean isVerified() {
        return verified;
    }

    @Override
    public int getUnreadCount() {
        return unreadCount;
    }

    @Override
    public String getIcon() {
        // imageURL wins over the inherited icon field when both are set.
        return imageURL == null ? super.getIcon() : imageURL;
    }
}
