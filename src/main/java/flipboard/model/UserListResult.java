package flipboard.model;

import flipboard.base.BaseModel;

public class UserListResult extends BaseModel {
    public java.util.List<FeedSectionLink> items;
    public String pageKey;
}
