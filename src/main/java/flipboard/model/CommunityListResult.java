/*
 * Wraps the list of community magazines that come back as one response.
 */
package flipboard.model;

import flipboard.base.BaseModel;

import java.util.List;

public class CommunityListResult extends BaseModel {
    public List<Magazine> communities;
}
