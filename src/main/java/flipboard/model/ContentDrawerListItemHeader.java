/*
 * A header row built from a title and a category; the title goes into the inherited title field,
 * and the row type code is 1.
 */
package flipboard.model;

/**
 * A header row of the drawer; category tells special headers apart (e.g. the favourites one).
 */
public class ContentDrawerListItemHeader extends ContentDrawerListItemBase {

    public String category;

    public ContentDrawerListItemHeader(String title, String category) {
        this.title = title;
        this.category = category;
    }

    @Override
    public int getItemType() {
        return 1;
    }
}
