/*
 * Holds the SearchResultItem sections carried by one chunk of a streamed section search reply.
 */
package flipboard.model.flapresponse;

import java.util.List;
import flipboard.model.SearchResultItem;
import flipboard.base.BaseModel;

/**
 * One chunk of a streamed section search: the sections found.
 */
public class SectionSearchResponse extends BaseModel {

    public List<SearchResultItem> searchResultItems;
}
