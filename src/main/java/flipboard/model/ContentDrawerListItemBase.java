/*
 * Gives drawer items default behaviour: name and title share the title field, icon and description
 * return their fields, and most other interface methods return fixed defaults such as null, 0,
 * false or true. isFolder depends on getChildren, which returns null here, so subclasses become
 * folders by overriding getChildren or isFolder.
 */
package flipboard.model;

import flipboard.base.BaseModel;

import java.util.List;

public abstract class ContentDrawerListItemBase extends BaseModel implements ContentDrawerListItem {

    public String title;
    public String description;
    public String icon;
    /**
     * Transient fields are skipped by Java serialization and by Gson's default settings.
     */
    public transient boolean invisible;
    public transient boolean clipRound = false;

    public transient List<ContentDrawerListItem> children;

    @Override
    public String getName() {
        return getTitle();
    }

    public void setName(String name) {
        setTitle(name);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        // String.valueOf stores a null argument as the text "null", so title is non-null after any
        // setTitle call.
        this.title = String.valueOf(title);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public boolean isFolder() {
        return getChildren() != null;
    }

    @Override
    public boolean canEdit() {
        return true;
    }

    @Override
    public String getTitleSuffix() {
        return null;
    }

    @Override
    public int getUnreadCount() {
        return 0;
    }

    @Override
    public boolean isDisabled() {
        return false;
    }

    @Override
    public boolean hideImageURL() {
        return false;
    }

    @Override
    public boolean isInvisible() {
        return invisible;
    }

    @Override
    public void setIsInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    @Override
    public String getService() {
        return null;
    }

    @Override
    public boolean isVerified() {
        return false;
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        return null;
    }
}
