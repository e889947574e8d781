package flipboard.model;

import flipboard.base.BaseModel;

public class PushNotificationSettingInfo extends BaseModel {

}
