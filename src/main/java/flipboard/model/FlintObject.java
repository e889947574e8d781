package flipboard.model;

import flipboard.base.BaseModel;

public class FlintObject extends BaseModel {

}
