/*
 * Lets callers set text on any implementing view through one method.
 */
package flipboard.gui;

/**
 * A view that shows a line of text set by its owner (the app's text views implement it).
 */
public interface FLTextIntf {
    void setText(CharSequence text);
}
