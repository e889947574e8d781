/*
 * Holds a content guide as a list of groups, each a title over the ContentGuideItem sections
 * listed under it.
 */
package flipboard.model.flapresponse;

import java.util.List;
import flipboard.base.BaseModel;

/**
 * A section's content guide: titled groups of sections.
 */
public class ContentGuideResponse extends BaseModel {

    public List<Group> groups;

    public static class Group extends BaseModel {
        public String title;
        public List<ContentGuideItem> sections;
    }
}
