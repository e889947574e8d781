package flipboard.gui.tabs;

/**
 * Implemented by pager adapters whose pages are shown as tabs.
 */
public interface TabPageCallbacks {

    /** The index of the page the tab at this position stands for. */
    int getPageIndex(int position);
}
