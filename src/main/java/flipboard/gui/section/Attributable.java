package flipboard.gui.section;

/**
 * Marks a view that shows who an item comes from (its publisher or the people who shared it).
 */
public interface Attributable {
}
