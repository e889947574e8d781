package flipboard.model;

import flipboard.base.BaseModel;

public class MentionLink extends BaseModel {

}
