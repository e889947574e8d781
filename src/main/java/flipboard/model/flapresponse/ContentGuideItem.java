/*
 * Describes one section entry of a content guide: its id, feed type, service, title, description,
 * image and follower count.
 */
package flipboard.model.flapresponse;

import flipboard.model.Image;
import flipboard.base.BaseModel;

/**
 * A section listed in a content guide.
 */
public class ContentGuideItem extends BaseModel {

    public String remoteid;
    public String feedType;
    public String service;
    public String title;
    public String description;
    public Image image;
    public int followers;
}
