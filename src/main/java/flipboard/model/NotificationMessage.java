package flipboard.model;

import flipboard.base.BaseModel;

public class NotificationMessage extends BaseModel {

}
