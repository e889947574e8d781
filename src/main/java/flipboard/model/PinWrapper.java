package flipboard.model;

import flipboard.base.BaseModel;

public class PinWrapper extends BaseModel {

}
