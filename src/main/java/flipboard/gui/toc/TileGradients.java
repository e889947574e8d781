/*
 * Holds no array of its own: it points at TocTile's placeholder array, so both always share the
 * same one.
 */
package flipboard.gui.toc;

/**
 * Backgrounds for content without an image, by a tile's gradient index; the same colours the
 * tiles use, so a preview matches its tile.
 */
final class TileGradients {

    static final int[] drawableIds = TocTile.placeholderResIds;

    private TileGradients() {
    }
}
