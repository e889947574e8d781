/*
 * A content drawer row that reports its own item type value.
 */
package flipboard.model;

/**
 * The drawer row that switches between content guide editions.
 */
public class GuideSwitch extends ContentDrawerListItemBase {

    @Override
    public int getItemType() {
        return 10;
    }
}
