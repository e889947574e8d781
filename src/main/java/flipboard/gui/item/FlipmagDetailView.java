/*
 * Holds only the nested CurrentPageAware callback and declares nothing else.
 */
package flipboard.gui.item;

/**
 * A detail view that shows the pages of a flipped magazine.
 */
public interface FlipmagDetailView {

    /** A page view that is told whether it is the page on screen. */
    interface CurrentPageAware {
        void setIsCurrentPage(boolean isCurrentPage);
    }
}
