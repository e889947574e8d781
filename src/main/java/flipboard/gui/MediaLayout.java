/*
 * Describes an arrangement of images as fractional cells: the chosen LayoutType supplies the cell
 * rectangles and the images list supplies what goes into them by index. Callers read getCount,
 * then getCell for each index, and scale the fractions by the real size of the group.
 */
package flipboard.gui;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.Image;

/**
 * How up to four images share a rectangle. Each cell is given as fractions of the whole (left, top,
 * width, height between 0 and 1); cells follow the order of {@link #images}.
 */
public class MediaLayout {

    /** One image's place, as fractions of the group's width and height. */
    public static final class LayoutCell {
        public final float left;
        public final float top;
        public final float width;
        public final float height;

        LayoutCell(float left, float top, float width, float height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * The cells of each constant tile the unit square without overlap, e.g. QUAD's fourth cell in
     * a 400 by 300 group starts at (200, 150) and is 200 by 150.
     */
    public enum LayoutType {
        /** One image filling the group. */
        SINGLE(new LayoutCell(0, 0, 1, 1)),
        /** Two landscape images, one above the other. */
        DOUBLE_LAND(new LayoutCell(0, 0, 1, 0.5f), new LayoutCell(0, 0.5f, 1, 0.5f)),
        /** Two portrait images side by side. */
        DOUBLE_PORT(new LayoutCell(0, 0, 0.5f, 1), new LayoutCell(0.5f, 0, 0.5f, 1)),
        /** A landscape image across the top, two portrait images side by side below it. */
        TRIPLE_ONE_LAND_TWO_PORT(new LayoutCell(0, 0, 1, 0.5f), new LayoutCell(0, 0.5f, 0.5f, 0.5f),
                new LayoutCell(0.5f, 0.5f, 0.5f, 0.5f)),
        /** A portrait image down the left side, two landscape images stacked on the right. */
        TRIPLE_ONE_PORT_TWO_LAND(new LayoutCell(0, 0, 0.5f, 1), new LayoutCell(0.5f, 0, 0.5f, 0.5f),
                new LayoutCell(0.5f, 0.5f, 0.5f, 0.5f)),
        /** Four images in a two by two grid. */
        QUAD(new LayoutCell(0, 0, 0.5f, 0.5f), new LayoutCell(0.5f, 0, 0.5f, 0.5f),
                new LayoutCell(0, 0.5f, 0.5f, 0.5f), new LayoutCell(0.5f, 0.5f, 0.5f, 0.5f));

        /**
         * Cells in constructor order, which is the index order used by getCell.
         */
        final LayoutCell[] cells;

        LayoutType(LayoutCell... cells) {
            this.cells = cells;
        }
    }

    /**
     * Paired with the cells by index; the reference is final, so callers fill and clear this list
     * rather than replacing it.
     */
    public final List<Image> images = new ArrayList<>();
    /** The arrangement; none (0 cells) until one is chosen. */
    public LayoutType type;

    /** Number of cells of the arrangement. */
    public int getCount() {
        return type == null ? 0 : type.cells.length;
    }

    public LayoutCell getCell(int index) {
        // Needs type to be set and index between 0 and getCount() - 1; otherwise the array access
        // throws.
        return type.cells[index];
    }
}
