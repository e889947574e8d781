package flipboard.gui.board;

/**
 * Supplies the titles and per-title layout rules for SlidingTitleLayout.
 */
public interface TitleProvider {
    /**
     * Count the number of titles.
     */
    public int getTitleCount();

    /**
     * Retrieve the title at the given index.
     *
     * @param index where to fetch title
     * @return title
     */
    public CharSequence getTitle(int index);

    /**
     * Whether the title at this index always keeps the unselected colors instead of following the selection
     */
    public boolean isHighlighted(int index);

    /**
     * Offset subtracted from the title's left edge when scrolling to it
     */
    public int getTitleOffset(int stableIndex);

    /**
     * Should the view take the full available width instead of the required width when its text fits
     */
    boolean isFullWidth(int index);
}
