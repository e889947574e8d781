/*
 * Wraps the list of categories, each a SearchResultCategory holding its own items.
 */
package flipboard.model;

import java.util.List;

import flipboard.base.BaseModel;

/**
 * A search reply that groups its results by category.
 */
public class SearchResultStream extends BaseModel {

    public List<SearchResultCategory> stream;
}
