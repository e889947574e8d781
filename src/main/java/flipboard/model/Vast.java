package flipboard.model;

import flipboard.base.BaseModel;

public class Vast extends BaseModel {

}
