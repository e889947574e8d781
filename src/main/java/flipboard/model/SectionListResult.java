/*
 * Holds one page of section list results and turns them into drawer rows.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

import flipboard.base.BaseModel;

/**
 * A page of a service's section list; pageKey fetches the next page, null at the end.
 */
public class SectionListResult extends BaseModel {

    public List<SectionListItem> results;
    public String pageKey;

    /**
     * The results as drawer rows, or null when there are none.
     */
    public List<ContentDrawerListItem> getItems() {
        // Copies into a new list, so changing it leaves results alone; an empty results list gives
        // an empty list, not null.
        return results == null ? null : new ArrayList<ContentDrawerListItem>(results);
    }
}
