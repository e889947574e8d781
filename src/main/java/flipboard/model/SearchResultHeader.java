/*
 * A drawer row with a HeaderType; its item type 12 differs from GuideSwitch's 10 and
 * SectionListItem's 8.
 */
package flipboard.model;

/**
 * A header over search results in the drawer: the top one, or one over a service's category list.
 */
public class SearchResultHeader extends ContentDrawerListItemBase {

    public enum HeaderType {
        Top, Sub
    }

    public HeaderType type;
    public String service;
    public String categoryList;

    @Override
    public int getItemType() {
        return 12;
    }
}
