/*
 * Configures one brick tile: its image URLs at three sizes, its target section, flags for showing
 * the title, author and add button, and its layout dimensions.
 */
package flipboard.model;

import flipboard.base.BaseModel;

@SuppressWarnings("UnusedDeclaration")
public class ConfigBrick extends BaseModel {

    public String smallURL;

    public String largeURL;

    public String mediumURL;

    public ConfigSection section;

    public boolean showTitle;

    public boolean showAuthor;

    public boolean showAddButton;

    @Deprecated
    public String imageURL;

    public int perRow;

    public int height;

    public int width;

    /**
     * Both brick-shape checks return false in this class.
     */
    public boolean isDualBrick() {
        return false;
    }

    public boolean isTripleBrick() {
        return false;
    }

    /**
     * Prefers large, then medium, then small, and falls back to the deprecated imageURL, which may
     * be null.
     */
    public String getImageURL() {
        if (largeURL != null) {
            return largeURL;
        } else if (mediumURL != null) {
            return mediumURL;
        }
        else if (smallURL != null) {
            return smallURL;
        }
        return imageURL;
    }
}
