package flipboard.model;

import flipboard.base.BaseModel;

public class FeedSection extends BaseModel {
    public String socialId;
    public Image tileImage;
    public Image image;
}
