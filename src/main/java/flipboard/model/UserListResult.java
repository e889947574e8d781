/*
 * Holds a page of users, each given as a FeedSectionLink.
 */
package flipboard.model;

import java.util.List;

import flipboard.base.BaseModel;

/**
 * A page of users (e.g. followers); pageKey fetches the next page, null at the end.
 */
public class UserListResult extends BaseModel {

    public List<FeedSectionLink> items;
    public String pageKey;
}
