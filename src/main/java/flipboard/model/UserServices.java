package flipboard.model;

import flipboard.base.BaseModel;

public class UserServices extends BaseModel {
    public String userId;
}
