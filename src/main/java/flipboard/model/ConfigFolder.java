/*
 * A folder row whose children are its sections, exposed lazily as drawer items.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of the content guide: a titled group of sections, or one whose sections are fetched
 * from sectionListEndpoint.
 */
public class ConfigFolder extends ContentDrawerListItemBase {

    public String groupid;
    public String remoteid;
    public String categoryTitle;
    public String sectionListEndpoint;
    public List<ConfigSection> sections;

    public boolean isGroup(String groupid) {
        // Compares from the argument, which must be non-null; a folder without a groupid matches
        // nothing.
        return groupid.equals(this.groupid);
    }

    /**
     * The sections, copied once into a list that callers may add rows to.
     */
    @Override
    public List<ContentDrawerListItem> getChildren() {
        // The copy is made on the first call only. Later changes to sections are not reflected,
        // and with no sections the method returns the existing children field as it is.
        if (children == null && sections != null) {
            children = new ArrayList<ContentDrawerListItem>(sections);
        }
        return children;
    }

    @Override
    public int getItemType() {
        return 3;
    }
}
