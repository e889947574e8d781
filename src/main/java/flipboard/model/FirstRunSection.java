package flipboard.model;

import flipboard.base.BaseModel;

public class FirstRunSection extends BaseModel {
    public String selectedImageName;
    public String remoteid;
    public String imageURL;
    public String feedType;
}
