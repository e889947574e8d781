/*
 * Holds the favourite sections as TocSection entries together with a version number for that list.
 */
package flipboard.model.flapresponse;

import java.util.List;
import flipboard.model.TocSection;
import flipboard.base.BaseModel;

/**
 * The user's favourite sections and the version of that list.
 */
public class FavoritesResponse extends BaseModel {

    public List<TocSection> results;
    public int version;
}
