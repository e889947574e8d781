/*
 * Data holder for rendering hints: a subtitle, a header image and a preferred layout style string;
 * the constants name three style values.
 */
package flipboard.model;

import flipboard.base.BaseModel;

public class FeedItemRenderHints extends BaseModel {

    public static final String PREFERRED_LAYOUT_STYLE_FOUR_UP_GRID = "fourUpGrid";
    public static final String PREFERRED_LAYOUT_STYLE_CAROUSEL = "carousel";
    public static final String PREFERRED_LAYOUT_STYLE_THREE_UP_COVER = "threeUpCover";

    public String subtitle;
    public String preferredLayoutStyle;
    public Image headerImage;

}
