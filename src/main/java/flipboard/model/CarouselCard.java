/*
 * A drawer row holding the sections it pages through, tagged with its own row type code.
 */
package flipboard.model;

import java.util.List;

/**
 * A drawer row that pages through spotlight sections.
 */
public class CarouselCard extends ContentDrawerListItemBase {

    public List<ConfigSection> sections;

    @Override
    public int getItemType() {
        return 14;
    }
}
