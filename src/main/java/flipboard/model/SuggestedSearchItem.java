/*
 * Plain data for one suggestion row: its type, its text and the header flag.
 */
package flipboard.model;

import flipboard.base.BaseModel;

/**
 * A row of the search suggestions: a recent or trending query, or the title over a group of them.
 */
public class SuggestedSearchItem extends BaseModel {

    public static final String TYPE_RECENT = "recent";
    public static final String TYPE_TRENDING = "trending";

    public String type;
    public String itemText;
    public boolean isHeaderTitle;
}
