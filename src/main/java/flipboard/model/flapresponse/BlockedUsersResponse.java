/*
 * Wraps the blocked users, each given as a FeedSectionLink.
 */
package flipboard.model.flapresponse;

import java.util.List;
import flipboard.model.FeedSectionLink;
import flipboard.base.BaseModel;

/**
 * The users the viewer has blocked.
 */
public class BlockedUsersResponse extends BaseModel {

    public List<FeedSectionLink> items;
}
