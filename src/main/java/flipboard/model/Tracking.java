package flipboard.model;

import flipboard.base.BaseModel;

public class Tracking extends BaseModel {

}
