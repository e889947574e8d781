package flipboard.model;

import flipboard.base.BaseModel;

public class LengthenURLResponse extends BaseModel {

}
