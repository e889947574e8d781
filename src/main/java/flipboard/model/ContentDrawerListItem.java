/*
 * Common contract for every drawer row. In the classes shown, getItemType returns a fixed code: 1
 * for headers, 3 for folders, 4 for sections, 13 for switcher headers and 14 for carousels.
 * Folders may also expose their children.
 */
package flipboard.model;

import java.util.List;

/**
 * A row of the content drawer (folders, sections, services, headers...); getItemType() tells the
 * screens which kind of row it is.
 */
public interface ContentDrawerListItem {

    int getItemType();

    String getName();

    String getTitle();

    void setTitle(String title);

    String getDescription();

    String getIcon();

    boolean isFolder();

    boolean canEdit();

    String getTitleSuffix();

    int getUnreadCount();

    boolean isDisabled();

    boolean hideImageURL();

    boolean isInvisible();

    void setIsInvisible(boolean invisible);

    String getService();

    boolean isVerified();

    List<ContentDrawerListItem> getChildren();
}
