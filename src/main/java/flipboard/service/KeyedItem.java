package flipboard.service;

/**
 * Items that expose an integer id and a display title.
 */
public interface KeyedItem {
    public int getId();
    public String getTitle();
    /** The database table the item's metadata is kept in. */
    public String getTableName();
}
