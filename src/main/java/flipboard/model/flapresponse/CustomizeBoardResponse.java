/*
 * Holds the topic groups offered for customising a board as a plain list of TopicInfo entries.
 */
package flipboard.model.flapresponse;

import java.util.List;
import flipboard.model.TopicInfo;
import flipboard.base.BaseModel;

/**
 * The topic groups a board can be customised with, each listing its subtopics.
 */
public class CustomizeBoardResponse extends BaseModel {

    public List<TopicInfo> groups;
}
