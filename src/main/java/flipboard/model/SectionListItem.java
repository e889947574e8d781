/*
 * A drawer section row that may be a folder; items nests further SectionListItem rows, so lists
 * form a tree.
 */
package flipboard.model;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * An entry of a service's section list: a feed, or a folder (type "folder") whose items are
 * inline or fetched with pageKey.
 */
public class SectionListItem extends ContentDrawerListItemSection {

    public String type;
    public String pageKey;
    public List<SectionListItem> items;
    /**
     * Mapped to the JSON key "default", a reserved word in Java: the service's default share
     * target.
     */
    @SerializedName("default")
    public boolean _default;

    @Override
    public int getItemType() {
        // Distinct from GuideSwitch's 10 and SearchResultHeader's 12.
        return 8;
    }
}
