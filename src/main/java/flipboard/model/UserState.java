package flipboard.model;

import flipboard.base.BaseModel;

public class UserState extends BaseModel {

}
