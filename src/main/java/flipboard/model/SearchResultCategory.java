/*
 * Holds one category's results, as listed in a SearchResultStream.
 */
package flipboard.model;

import java.util.List;

import flipboard.base.BaseModel;

/**
 * A category of search results; moreResult is the token that fetches more of it.
 */
public class SearchResultCategory extends BaseModel {

    public String category;
    public String categoryTitle;
    /**
     * May be null or empty when the category has no items.
     */
    public List<SearchResultItem> searchResultItems;
    public String moreResult;
    public boolean showLocalResultNext;
}
