/*
 * Models a two-cell drawer row: setBrick copies another brick's display fields into this object,
 * which then serves as the first cell, while childBrick holds the second and isDualBrick reports
 * the shape.
 */
package flipboard.model;

/**
 * A drawer row of two bricks side by side: this brick's own fields are the first cell, childBrick
 * the second.
 */
public class DualBrick extends ConfigBrick {

    public ConfigBrick childBrick;

    /**
     * Takes over the given brick's fields as the first cell.
     */
    public void setBrick(ConfigBrick brick) {
        // Assignment copies references, not objects, so section stays shared with the source
        // brick; childBrick is left unchanged.
        smallURL = brick.smallURL;
        mediumURL = brick.mediumURL;
        largeURL = brick.largeURL;
        imageURL = brick.imageURL;
        section = brick.section;
        showTitle = brick.showTitle;
        showAuthor = brick.showAuthor;
        showAddButton = brick.showAddButton;
        perRow = brick.perRow;
        width = brick.width;
        height = brick.height;
    }

    @Override
    public boolean isDualBrick() {
        return true;
    }
}
