/*
 * A header row that also holds a GuideSwitch item for the edition switcher; the constructor fills
 * the inherited title, and the row type code is 13.
 */
package flipboard.model;

/**
 * A drawer header that carries the edition switcher beside its title.
 */
public class ContentDrawerListItemHeaderWithGuideSwitcher extends ContentDrawerListItemBase {

    public GuideSwitch guideSwitcherItem;

    public ContentDrawerListItemHeaderWithGuideSwitcher(String title, GuideSwitch guideSwitcherItem) {
        this.title = title;
        this.guideSwitcherItem = guideSwitcherItem;
    }

    @Override
    public int getItemType() {
        return 13;
    }
}
