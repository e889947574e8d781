package flipboard.model;

import flipboard.base.BaseModel;

public class TrackingEvents extends BaseModel {

}
