/*
 * Extends the dual row to three cells and reports itself as triple only.
 */
package flipboard.model;

/**
 * A drawer row of three bricks: this brick's own fields are the first cell, then secondColumn and
 * thirdColumn.
 */
public class TripleBrick extends DualBrick {

    public ConfigBrick secondColumn;
    public ConfigBrick thirdColumn;

    @Override
    public boolean isDualBrick() {
        // False despite extending DualBrick, so a triple row never passes as dual.
        return false;
    }

    @Override
    public boolean isTripleBrick() {
        return true;
    }
}
