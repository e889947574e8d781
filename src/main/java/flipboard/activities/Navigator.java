package flipboard.activities;

/**
 * Moves the reader between screens on behalf of a view that shows a section. A section view
 * given none navigates through its activity.
 */
public interface Navigator {
}
