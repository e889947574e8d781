/*
 * A content-guide section row; besides the inherited section fields it keeps the feed type,
 * subhead, author and an optional brick.
 */
package flipboard.model;

/**
 * A section entry of the content guide (the drawer's config file), drawn as a row or as a brick.
 */
public class ConfigSection extends ContentDrawerListItemSection {

    public String feedType;
    public String subhead;
    public Author author;
    public ConfigBrick brick;

    @Override
    public int getItemType() {
        return 4;
    }
}
