package flipboard.model;

import flipboard.base.BaseModel;

public class HintType extends BaseModel {

}
