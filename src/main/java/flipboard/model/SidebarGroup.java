package flipboard.model;

import flipboard.base.BaseModel;

public class SidebarGroup extends BaseModel {
    public String groupId;
    public java.util.List<FeedItem> items;
}
