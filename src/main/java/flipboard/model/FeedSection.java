/*
 * Holds the section details that come with a feed item of type section, with two images: tileImage
 * and image.
 */
package flipboard.model;

import flipboard.base.BaseModel;

/**
 * The section an item of type "section" stands for.
 */
public class FeedSection extends BaseModel {

    public String remoteid;
    public String description;
    public String socialId;
    public Image tileImage;
    public Image image;
}
