package flipboard.model;

import flipboard.base.BaseModel;

public class TocSection extends BaseModel {
    public Object remoteid;
    public String title;
    public String service;
    public String feedType;
    public String imageUrl;
}
