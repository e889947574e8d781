package flipboard.service;

/**
 * Items that expose an integer id and a display title.
 */
public interface KeyedItem {
    public int getId();
    public String getTitle();
}
