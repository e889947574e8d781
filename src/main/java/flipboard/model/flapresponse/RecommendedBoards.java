/*
 * Holds two separate TopicInfo lists, one of boards suggested for this user and one picked by
 * editors, shown at board creation.
 */
package flipboard.model.flapresponse;

import java.util.List;
import flipboard.model.TopicInfo;
import flipboard.base.BaseModel;

/**
 * Boards offered when creating one: those recommended for the user and the editors' picks.
 */
public class RecommendedBoards extends BaseModel {

    public List<TopicInfo> recommendedResults;
    public List<TopicInfo> editorialResults;
}
